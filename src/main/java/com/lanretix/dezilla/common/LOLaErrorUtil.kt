package com.lanretix.dezilla.common

import android.content.Context
import com.lanretix.android.lola.auIdLoginLOLa
import com.lanretix.povodata.R

class LOLaErrorUtil(context: Context, result: auIdLoginLOLa.Result) {
    var message: String? = null
        private set
    val severity: Int
    val action: Int

    init {
        when (result.code) {
            // For these values the message comes from result.message; 57 and 1 through 10 use the
            // fixed string, and any other value leaves message null.
            51, 52, 53, 54, 55, 56, 58 -> message = result.message
            57 -> message = context.resources.getString(R.string.alml_unusual_error_message)
            in 1..10 -> message =
                context.resources.getString(R.string.alml_unusual_error_message)
        }
        severity = severityOf(result.code)
        action = actionOf(result.code)
    }

    // Maps a LOLa result code to a severity level; 0 means none.
    private fun severityOf(code: Int): Int {
        when (code) {
            51, 52, 57, 56, 58 -> return 2
            53, 54, 55 -> return 1
            // 5 is the only value with severity 4, while 53 to 55 get 1 and any unlisted value
            // gets 0.
            5 -> return 4
            1, 2, 3, 4, 6, 7, 8, 9, 10 -> return 2
        }
        return 0
    }

    // Maps a LOLa result code to a follow-up action; 0 means none.
    private fun actionOf(code: Int): Int {
        when (code) {
            53, 54, 55 -> return 2
        }
        return 0
    }

    @Suppress("unused")
    fun hasSeverity(): Boolean {
        return this.severity != 0
    }

    @Suppress("unused")
    fun hasAction(): Boolean {
        return this.action != 0
    }

    @Suppress("unused")
    fun hasAnyEffect(): Boolean {
        return this.hasSeverity() || this.hasAction()
    }

    companion object
}
