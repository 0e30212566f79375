package androidx.sqlite.db

abstract class SqliteCompat {

    companion object {

        /**
         * This always throws, whatever the arguments, and isExecPerConnectionSQLSupported always reports false.
         */
        @JvmStatic
        fun execPerConnectionSQL(
            db: SupportSQLiteDatabase?,
            sql: String,
            bindArgs: Array<Any?>?,
        ): Unit = throw UnsupportedOperationException()

        @JvmStatic
        fun isExecPerConnectionSQLSupported(db: SupportSQLiteDatabase?): Boolean = false
    }

}
