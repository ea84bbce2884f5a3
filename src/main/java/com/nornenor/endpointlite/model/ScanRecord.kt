/*
 * Holds one barcode scan, whose quantity, total count and location can change, and renders it as a
 * CSV row.
 */
package com.nornenor.endpointlite.model

data class ScanRecord(
    val barcode: String,
    var quantity: Int = 1,
    var totalCount: Int = 1,
    var location: String = "",
    val userName: String = "",
    val userId: String = "",
    val dateStamp: String = "",
    val timeStamp: String = ""
) {
    // Берёт значение в кавычки, удваивая кавычки внутри
    private fun String.quoteCsv(): String = "\"${this.replace("\"", "\"\"")}\""

    /**
     * Fields come out in declaration order, with the counts unquoted; a barcode 12"3 becomes
     * "12""3".
     */
    fun toCsvLine(): String =
        "${barcode.quoteCsv()},$quantity,$totalCount,${location.quoteCsv()},${userName.quoteCsv()},${userId.quoteCsv()},${dateStamp.quoteCsv()},${timeStamp.quoteCsv()}"
}
