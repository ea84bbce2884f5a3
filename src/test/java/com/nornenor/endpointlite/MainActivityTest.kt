/*
 * Tests the main menu in two ways. setup() runs it through resume, which without a licence hands
 * over to the licence screen and finishes. created() stores settings and stops after onCreate, so
 * the menu stays up. The clock, battery and dashboard steps are private, so call reaches them by
 * reflection in place of the ticker. The tests cover the title and user strip, the clock and
 * battery icon, the dashboard totals over data files, and the buttons and keys that open other
 * screens or exit.
 */
package com.nornenor.endpointlite

import android.content.DialogInterface
import android.os.BatteryManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.nornenor.endpointlite.activities.MainActivity
import com.nornenor.endpointlite.activities.PasswordActivity
import com.nornenor.endpointlite.activities.ScanModeActivity
import com.nornenor.endpointlite.activities.StockTakeActivity
import com.nornenor.endpointlite.common.AppPreferences
import com.nornenor.endpointlite.common.FileHelper
import com.nornenor.endpointlite.license.LicenseActivity
import com.nornenor.endpointlite.model.AppSettings
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The main menu. Its licensed-only steps (clock, battery, dashboard) are called as onResume's ticker would. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Settings are saved before create so that onCreate reads them. The activity is never resumed,
     * which keeps the licence check from finishing it.
     */
    private fun created(settings: AppSettings = AppSettings()): MainActivity {
        AppPreferences.INSTANCE.save(RuntimeEnvironment.getApplication(), settings)
        return Robolectric.buildActivity(MainActivity::class.java).create().get()
    }
    /**
     * Looks up a private method with no arguments by name and runs it on this activity.
     */
    private fun MainActivity.call(name: String) =
        MainActivity::class.java.getDeclaredMethod(name).apply { isAccessible = true }.invoke(this)
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun unlicensedResumeOpensTheLicenceScreenAndFinishes() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(LicenseActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun titleAndUserStripFollowTheStoredSettings() {
        // The strip joins name and ID with a separator when both are set, and shows either one
        // alone. A blank name with an empty ID falls back to the prompt text. Leading spaces and
        // dots are trimmed before comparing, so any leading separator does not matter.
        mapOf(
            AppSettings(userName = "Ann", userId = "42") to "Ann  ·  ID: 42",
            AppSettings(userName = "Ann") to "Ann",
            AppSettings(userId = "42") to "ID: 42",
            AppSettings(userName = " ", userId = "") to "Tap Config to set User Name / ID",
        ).forEach { (settings, strip) ->
            val main = created(settings)
            assertEquals("Acme Inventory Lite", main.text(R.id.tvTitle))
            assertEquals(strip, main.text(R.id.tvUserStrip).trimStart(' ', '·'))
        }
    }

    @Test
    fun clockShowsNowAndBatteryIconFollowsTheLevel() {
        val main = created()
        // The expected time is taken both before and after the call, so crossing a minute boundary
        // during the call still passes.
        fun now() = SimpleDateFormat("dd MMM yyyy  hh:mm a", Locale.US).format(Date())
        val before = now()
        main.call("updateClock")
        assertTrue(main.text(R.id.tvDate) in setOf(before, now()))

        val battery = shadowOf(main.getSystemService(BatteryManager::class.java))
        // The levels pin the icon bounds at 75, 50 and 20. Above 75 gives batt4, 51 to 75 gives
        // batt3, 21 to 50 gives batt2, and 20 or below gives batt1, with each bound tested on both
        // sides.
        mapOf(76 to R.drawable.batt4, 75 to R.drawable.batt3, 51 to R.drawable.batt3,
            50 to R.drawable.batt2, 21 to R.drawable.batt2, 20 to R.drawable.batt1,
        ).forEach { (level, icon) ->
            battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, level)
            main.call("updateBattery")
            assertEquals("level $level", icon, shadowOf(main.findViewById<ImageView>(R.id.imgBattery).drawable).createdFromResId)
        }
    }

    @Test
    fun dashboardTotalsRowsAfterTheBarcodeHeaderOfEveryDataCsv() {
        val main = created()
        val data = FileHelper.dataFolder(main)
        // Only rows after the quoted Barcode header count, so the first file gives A1 and B2 with
        // totals 3 and 2. In the second file the blank line is skipped, while C3 with an n/a total
        // and the one-field D4 count as lines that add no units. The expected totals are 4 lines,
        // 5 units and 2 files, with notes.txt not counted.
        File(data, "T001_a.csv").writeText("\"Stock Take\",7,70\n\"Barcode\",\"Quantity\",\"Total\"\n\"A1\",1,3\n\"B2\",2,2,\"x\"\n")
        File(data, "T001_b.csv").writeText("\"Barcode\",\"Quantity\",\"Total\"\n\n\"C3\",1,\"n/a\"\n\"D4\"\n")
        File(data, "notes.txt").writeText("\"Barcode\"\n\"E5\",1,9\n")
        main.call("refreshDashboard")
        // The dashboard result shows up only after the main looper is idled. The test therefore
        // idles and sleeps in a loop until the file count reads 2, or until five seconds pass.
        val deadline = System.currentTimeMillis() + 5000
        while (main.text(R.id.tvDashFiles) != "2" && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        assertEquals(listOf("4", "5", "2"), listOf(R.id.tvDashLines, R.id.tvDashUnits, R.id.tvDashFiles).map { main.text(it) })
    }

    @Test
    fun buttonsAndKeysOpenTheirScreensAndExitAsksFirst() {
        val main = created()
        val shadow = shadowOf(main)
        fun key(code: Int) = main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        fun click(id: Int) = main.findViewById<View>(id).performClick()
        fun opened(expected: Class<*>) = shadow.nextStartedActivity.also { assertEquals(expected.name, it.component!!.className) }

        // The stock take button and the keys 1 and Enter each open the stock-take screen. The
        // config button and F4 open the password screen with target settings.
        listOf({ click(R.id.btnStockTake) }, { key(KeyEvent.KEYCODE_1) }, { key(KeyEvent.KEYCODE_ENTER) })
            .forEach { it(); opened(StockTakeActivity::class.java) }
        click(R.id.btnScanMode); opened(ScanModeActivity::class.java)
        listOf({ click(R.id.btnF4Config) }, { key(KeyEvent.KEYCODE_F4) })
            .forEach { it(); assertEquals("settings", opened(PasswordActivity::class.java).getStringExtra("target")) }

        // The Exit button, Escape and F1 each show an exit dialog. The first two are answered with
        // the negative button and the menu stays; the last is confirmed and the menu finishes.
        listOf({ click(R.id.btnF1Exit) }, { key(KeyEvent.KEYCODE_ESCAPE) }, { key(KeyEvent.KEYCODE_F1) }).forEachIndexed { i, ask ->
            ask()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(dialog.isShowing)
            dialog.getButton(if (i < 2) DialogInterface.BUTTON_NEGATIVE else DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(i == 2, main.isFinishing)
        }
    }
}
