/*
 * Drives one stock-take session from app start to stop under Robolectric and checks the audit log
 * rows it leaves. The logger is first reset through reflection, so a call made before init must
 * write nothing. Next, a main menu and a stock-take screen are created, and a scan arrives as a
 * broadcast. The F3 key, the share button, the clear confirmation and the main menu's destroy then
 * each add rows. The rows are read back with CsvHelper.parseCsvLine, in AuditLogger.log's field
 * order: timestamp, user id, user name, event, detail.
 */
package com.nornenor.endpointlite

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.nornenor.endpointlite.activities.MainActivity
import com.nornenor.endpointlite.activities.StockTakeActivity
import com.nornenor.endpointlite.common.AppPreferences
import com.nornenor.endpointlite.common.AuditLogger
import com.nornenor.endpointlite.common.CsvHelper
import com.nornenor.endpointlite.common.FileHelper
import com.nornenor.endpointlite.model.AppSettings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The audit log, followed through one session from app start to stop (SYNC: StockTakeActivityTest). */
@RunWith(RobolectricTestRunner::class)
class AuditLogTest {

    @Test
    fun sessionEventsLandInThisMonthsAuditLogOnceTheAppHasStartedIt() {
        val app = RuntimeEnvironment.getApplication()
        val log = File(FileHelper.logFolder(app), FileHelper.logFileName())
        // Setting the private logDir field to null undoes any earlier init in the same process.
        // The log call below then takes the early return, so the month's file must not exist.
        AuditLogger::class.java.getDeclaredField("logDir").apply { isAccessible = true }.set(null, null)
        AuditLogger.log("U1", "Ann", "SCAN", "before init")
        assertFalse(log.exists())

        // The stored settings supply the user id and name that every row must carry. The first
        // expected row is APP_STARTED, so creating MainActivity is what is expected to start the
        // log.
        AppPreferences.INSTANCE.save(app, AppSettings(userName = "Ann", userId = "U1"))
        clearFileProviderCache()
        val main = Robolectric.buildActivity(MainActivity::class.java).create()
        val screen = Robolectric.buildActivity(StockTakeActivity::class.java).setup().get()
        // The scan comes in as a broadcast with the action and data_string extra the screen is
        // expected to receive. Idling the main looper delivers it, giving the SCAN row with
        // quantity 1 and an empty location.
        app.sendBroadcast(Intent("com.symbol.datawedge.api.ACTION").setPackage(app.packageName)
            .putExtra("com.symbol.datawedge.data_string", "A1"))
        shadowOf(Looper.getMainLooper()).idle()
        // F3 gives one SAVE row. Share gives a second SAVE followed by SHARE. Confirming the clear
        // dialog gives CLEAR_SESSION with an empty detail, and destroying the main menu gives
        // APP_STOPPED.
        screen.onKeyDown(KeyEvent.KEYCODE_F3, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F3))
        screen.findViewById<View>(R.id.btnShare).performClick()
        screen.findViewById<View>(R.id.btnClear).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        main.destroy()

        val rows = log.readLines().map { CsvHelper.parseCsvLine(it) }
        // single() also checks that the session wrote exactly one data file. That file's name is
        // the detail of both SAVE rows and the SHARE row.
        val file = FileHelper.listDataFiles(app).single().name
        assertEquals(listOf("APP_STARTED" to "Acme Inventory Lite", "SCAN" to "A1 qty=1 loc=", "SAVE" to file,
            "SAVE" to file, "SHARE" to file, "CLEAR_SESSION" to "", "APP_STOPPED" to ""), rows.map { it[3] to it[4] })
        rows.forEach { assertEquals(listOf("U1", "Ann"), it.subList(1, 3)) }
        // Only the first row's timestamp is matched against the yyyy-MM-dd HH:mm:ss pattern.
        assert(rows[0][0].matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
    }
}
