package androidx.work.impl.model

abstract class WorkTagDaoDefaults {
    companion object {
        /**
         * Inserts all given tags into the WorkTag table for the given worker.
         *
         * @param dao WorkTagDao used to insert the tags.
         * @param id Id of the worker to tag.
         * @param tags Tags to attach to the worker.
         */
        @JvmStatic
        fun insertTags(dao: WorkTagDao, id: String, tags: Set<String>) {
            // One insert per tag, each paired with the same id; an empty set inserts nothing.
            for (tag in tags) dao.insert(WorkTag(tag, id))
        }

        /**
         * Same as [insertTags].
         */
        @JvmStatic
        fun insertTagsBridge(dao: WorkTagDao, id: String, tags: Set<String>) {
            // Pure delegation, so both entry points always produce identical rows.
            insertTags(dao, id, tags)
        }
    }
}
