/*
 * Maps each of the four LogSeverity levels to the matching android.util.Log priority and prints
 * the message with Log.println, so every line lands in logcat under one tag.
 */
package io.evbenor.core.platform

import android.util.Log
import io.evbenor.core.observability.LogSeverity

/**
 * Writes SDK log lines to logcat under one tag.
 */
internal class DyteAndroidLogger(private val tag: String = "DyteMobileClient") {
    fun log(severity: LogSeverity, message: String) {
        val priority = when (severity) {
            LogSeverity.debug -> Log.DEBUG
            LogSeverity.info -> Log.INFO
            LogSeverity.warn -> Log.WARN
            LogSeverity.error -> Log.ERROR
        }
        Log.println(priority, tag, message)
    }
}
