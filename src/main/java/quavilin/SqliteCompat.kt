package quavilin

import androidx.sqlite.db.SupportSQLiteDatabase

abstract class SqliteCompat {

    companion object {

        /**
         * This always throws, whatever the arguments, and isInTransaction always reports false.
         */
        @JvmStatic
        fun execSql(
            db: SupportSQLiteDatabase?,
            sql: String,
            bindArgs: Array<Any?>?,
        ): Unit = throw UnsupportedOperationException()

        @JvmStatic
        fun isInTransaction(db: SupportSQLiteDatabase?): Boolean = false
    }

}
