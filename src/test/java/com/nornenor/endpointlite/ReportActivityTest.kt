/*
 * Tests the report screen over the CSV files in the data folder: the file spinner, the record list
 * with its bars, the summary lines, the empty state and the share button. file writes the given
 * lines and moves the modified time back by age minutes, so a smaller age means a newer file. row
 * builds a record line through ScanRecord.toCsvLine with quantity 1, location L and time 10:00.
 */
package com.nornenor.endpointlite

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.nornenor.endpointlite.activities.ReportActivity
import com.nornenor.endpointlite.activities.ReportAdapter
import com.nornenor.endpointlite.common.FileHelper
import com.nornenor.endpointlite.model.ScanRecord
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The report screen over the session files, with the CSV reading and file listing it rests on. */
@RunWith(RobolectricTestRunner::class)
class ReportActivityTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val header = "\"Barcode\",\"Quantity\",\"Total\",\"Location\",\"User Name\",\"User ID\",\"Date\",\"Time\""

    private fun row(code: String, total: Int, date: String) = ScanRecord(code, 1, total, "L", "Ann", "U1", date, "10:00").toCsvLine()

    /**
     * Modified times are counted back from a fixed instant, so the order of the files does not
     * depend on the clock.
     */
    private fun file(name: String, age: Int, vararg lines: String) = File(FileHelper.dataFolder(ctx), name).apply {
        writeText(lines.joinToString("\n", postfix = "\n"))
        setLastModified(1_700_000_000_000L - age * 60_000L)
    }

    private fun open() = Robolectric.buildActivity(ReportActivity::class.java).setup().get()
    private fun ReportActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun ReportActivity.summary() = listOf(text(R.id.tvSummary), text(R.id.tvTopBarcode), text(R.id.tvDateRange))

    /**
     * The h1000dp qualifier gives a screen tall enough for all four rows to be laid out, so that
     * their view holders can be found.
     */
    @Test @Config(qualifiers = "h1000dp")
    fun showsNewestFileRowsSummaryAndBarsThenAnotherFile() {
        // The quoted barcode Q,1 must keep its comma when this file is shown.
        file("T001_old.csv", 2, header, "\"Q,1\",x,y,\"\",\"\",\"\",\"2024-02-01\",\"\"", "\"short\",2", "\"R\",2,5", "")
        // Rows before the header, such as P0 dated 2020-01-01, are not read, so they do not widen
        // the date range. The four rows left total 3+6+6+0 = 15 units. B2 and C3 tie at 6, and B2,
        // which comes first, is the top item.
        file("T001_new.csv", 1, "\"Function\",\"Count\"", row("P0", 99, "2020-01-01"), header,
            row("A1", 3, "2024-01-02"), row("B2", 6, "2024-01-01"), row("C3", 6, "2024-01-03"), row("D4", 0, "2024-01-02"))
        // notes.txt is the newest file but is not a .csv, and the spinner lists only the two CSV
        // files, newest first.
        file("notes.txt", 0, header, row("N1", 1, "2024-01-01"))
        val a = open()
        val spinner = a.findViewById<Spinner>(R.id.spinnerFiles)
        assertEquals(listOf("T001_new.csv", "T001_old.csv"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })

        val rv = a.findViewById<RecyclerView>(R.id.rvRecords)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(4, rv.adapter!!.itemCount)
        assertEquals(listOf("Lines: 4   ·   Total Units: 15", "Top item: B2  (6 units)", "Dates: 2024-01-01 → 2024-01-03"), a.summary())
        val holders = (0..3).map { rv.findViewHolderForAdapterPosition(it) as ReportAdapter.VH }
        assertEquals(listOf("A1", "B2", "C3", "D4"), holders.map { it.tvBarcode.text.toString() })
        assertEquals("2024-01-02 10:00", holders[0].tvDate.text.toString())
        // Bars are sized against their parent's width relative to the top total of 6. Totals 3, 6,
        // 6 and 0 give half, full, full and 4 for the zero row, and width > 8 makes sure the half
        // bar is wider than that.
        val width = (holders[0].vBar.parent as View).width
        assertTrue(width > 8)
        assertEquals(listOf(width / 2, width, width, 4), holders.map { it.vBar.layoutParams.width })

        spinner.setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, rv.adapter!!.itemCount)
        assertEquals(listOf("Lines: 2   ·   Total Units: 6", "Top item: R  (5 units)", "Date: 2024-02-01"), a.summary())
        assertEquals("Q,1", (rv.findViewHolderForAdapterPosition(0) as ReportAdapter.VH).tvBarcode.text.toString())
    }

    @Test
    fun dateRangeAcrossMonthAndYearIsEarliestFirst() {
        // Dates in dd/MM/yyyy are expected to be compared as dates, giving 30/11/2026 as earliest
        // and 01/01/2027 as latest. As plain strings, 01/01/2027 would sort first and 31/12/2026
        // last.
        file("T001_d.csv", 1, header, row("A1", 1, "30/11/2026"), row("B2", 1, "01/01/2027"), row("C3", 1, "31/12/2026"), row("D4", 1, "01/12/2026"))
        assertEquals("Dates: 30/11/2026 → 01/01/2027", open().text(R.id.tvDateRange))
    }

    @Test
    fun noFilesShowsEmptyTextAndDisablesShare() {
        val a = open()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvEmpty).visibility)
        assertFalse(a.findViewById<View>(R.id.btnShare).isEnabled)
    }

    @Test
    fun shareShowsThePathWithoutAViewerAndOpensTheFileInOne() {
        // With no activity that views text/csv, share only shows the file's path in a toast. Once
        // a viewer activity with a matching filter is registered, share starts ACTION_VIEW on a
        // content URI from the app's file provider.
        clearFileProviderCache()
        val f = file("T001_s.csv", 1, header, row("A1", 2, "2024-01-01"))
        val a = open()
        val share = a.findViewById<View>(R.id.btnShare)
        share.performClick()
        assertEquals(a.getString(R.string.msg_file_location, f.absolutePath), ShadowToast.getTextOfLatestToast())

        val viewer = ComponentName("org.viewer", "org.viewer.CsvViewer")
        shadowOf(ctx.packageManager).apply {
            addActivityIfNotPresent(viewer)
            addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addDataType("text/csv")
            })
        }
        share.performClick()
        val sent = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("text/csv", sent.type)
        assertTrue(sent.data.toString().startsWith("content://com.nornenor.endpointlite.fileprovider/"))
    }
}
