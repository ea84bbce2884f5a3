package com.nornenor.endpointlite.common

import com.nornenor.endpointlite.model.ScanRecord
import java.io.File

object CsvHelper {

    /**
     * Column header row, in the order of [ScanRecord.toCsvLine]. Readers take only the rows after
     * the line that starts with "Barcode" in quotes.
     */
    private const val HEADER =
        "\"Barcode\",\"Quantity\",\"Total\",\"Location\",\"User Name\",\"User ID\",\"Date\",\"Time\""

    /**
     * Splits one CSV line into fields. A field that starts with a double quote runs to the closing
     * quote, may hold commas, and turns "" into "; an unquoted field is taken as is.
     * For example `"a,b","c""d",e` gives [a,b], [c"d] and [e].
     */
    fun parseCsvLine(line: String): List<String> {
        val fields = mutableListOf<String>()
        val field = StringBuilder()
        var inQuotes = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            if (inQuotes) {
                if (c == '"') {
                    if (i + 1 < line.length && line[i + 1] == '"') { field.append('"'); i++ }
                    else inQuotes = false
                } else field.append(c)
            } else when {
                c == '"' && field.isEmpty() -> inQuotes = true
                c == ',' -> { fields.add(field.toString()); field.setLength(0) }
                else -> field.append(c)
            }
            i++
        }
        fields.add(field.toString())
        return fields
    }

    /**
     * Appends one record line. A new or empty file gets the header row first, so readers see the
     * rows of a session that was never saved.
     */
    fun appendRecord(file: File, record: ScanRecord) {
        if (!file.exists() || file.length() == 0L) file.writeText(HEADER + "\n", Charsets.UTF_8)
        file.appendText(record.toCsvLine() + "\n", Charsets.UTF_8)
    }

    /**
     * Rewrites [file]: session details (function, title, user name, user id), then the header row,
     * then one line per record.
     */
    fun writeRecords(
        file: File,
        records: List<ScanRecord>,
        sessionTitle: String,
        userName: String,
        userId: String,
        functionName: String,
    ) {
        val text = buildString {
            append("\"Function\",").append(functionName.quoteCsv()).append('\n')
            append("\"Session Title\",").append(sessionTitle.quoteCsv()).append('\n')
            append("\"User Name\",").append(userName.quoteCsv()).append('\n')
            append("\"User ID\",").append(userId.quoteCsv()).append('\n')
            append(HEADER).append('\n')
            records.forEach { append(it.toCsvLine()).append('\n') }
        }
        file.writeText(text, Charsets.UTF_8)
    }

    // Quotes the value and doubles quotes inside, as ScanRecord.toCsvLine does.
    internal fun String.quoteCsv(): String = "\"${this.replace("\"", "\"\"")}\""
}
