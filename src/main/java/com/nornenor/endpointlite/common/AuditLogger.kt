package com.nornenor.endpointlite.common

import android.content.Context
import com.nornenor.endpointlite.model.LogEntry
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AuditLogger {

    /** Set by [init]; while null, [log] writes nothing. */
    private var logDir: File? = null

    fun init(ctx: Context) {
        logDir = FileHelper.logFolder(ctx)
    }

    /**
     * Appends one line to this month's log file: timestamp, user id, user name, event, detail.
     * Write errors are ignored, so logging never fails the caller.
     */
    fun log(userId: String, userName: String, event: String, detail: String = "") {
        val dir = logDir ?: return
        try {
            val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            val entry = LogEntry(ts, userId, event, detail)
            val line = listOf(entry.timestamp, entry.userId, userName, entry.event, entry.detail)
                .joinToString(",") { with(CsvHelper) { it.quoteCsv() } }
            File(dir, FileHelper.logFileName()).appendText(line + "\n", Charsets.UTF_8)
        } catch (_: Exception) {
        }
    }
}
