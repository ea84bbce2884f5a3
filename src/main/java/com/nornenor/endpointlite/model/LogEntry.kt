/*
 * Holds one user event log record; detail defaults to empty.
 */
package com.nornenor.endpointlite.model

data class LogEntry(
    val timestamp: String,
    val userId: String,
    val event: String,
    val detail: String = ""
)
