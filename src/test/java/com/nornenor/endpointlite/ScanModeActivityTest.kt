/*
 * Tests the scan mode screen, which edits the function name, the session title, the scan order
 * mode and the record-location switch. open saves the given settings, loads them into
 * GlobalState.config and starts the screen, and edit fills the four controls. After a save, a
 * stock-take screen built from the stored settings must show the new title, mode label and panels.
 * Its private outputFile is read by reflection to check the file name.
 */
package com.nornenor.endpointlite

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.nornenor.endpointlite.activities.ScanModeActivity
import com.nornenor.endpointlite.activities.StockTakeActivity
import com.nornenor.endpointlite.common.AppPreferences
import com.nornenor.endpointlite.common.AuditLogger
import com.nornenor.endpointlite.common.GlobalState
import com.nornenor.endpointlite.common.SoundManager
import com.nornenor.endpointlite.model.AppSettings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The scan mode screen; a stock take started after a save follows what it stored. */
@RunWith(RobolectricTestRunner::class)
class ScanModeActivityTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    private fun open(s: AppSettings): ScanModeActivity {
        AppPreferences.INSTANCE.save(ctx, s)
        // GlobalState.config is loaded from preferences as well, so both hold the same settings
        // when the screen starts.
        GlobalState.config = AppPreferences.load(ctx)
        return Robolectric.buildActivity(ScanModeActivity::class.java).setup().get()
    }

    private fun ScanModeActivity.edit(name: String, title: String, mode: Int, location: Boolean) {
        findViewById<EditText>(R.id.etFunctionName).setText(name)
        findViewById<EditText>(R.id.etSessionTitle).setText(title)
        findViewById<Spinner>(R.id.spinnerScanMode).setSelection(mode)
        findViewById<Switch>(R.id.swRecordLocation).isChecked = location
    }

    @Test
    fun savePersistsTheModeAndANewStockTakeFollowsIt() {
        // BARCODE_QTY shows as spinner position 2, and position 1 chosen below is stored as
        // BARCODE_CONFIRM. The padded name and title must be stored without their outer spaces.
        val a = open(AppSettings(scanOrderMode = "BARCODE_QTY"))
        assertEquals(2, a.findViewById<Spinner>(R.id.spinnerScanMode).selectedItemPosition)
        a.edit(" Cycle Count ", " Aisle 3/B, north wall ", 1, true)
        a.findViewById<View>(R.id.btnSave).performClick()
        assertEquals(a.getString(R.string.toast_scan_mode_saved), ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
        val stored = AppPreferences.load(ctx)
        assertEquals(listOf("Cycle Count", "Aisle 3/B, north wall", "BARCODE_CONFIRM", true),
            listOf(stored.countFunctionName, stored.sessionTitle, stored.scanOrderMode, stored.recordLocation))

        // The sound and audit helpers are set up before the stock-take screen is built from the
        // stored settings.
        SoundManager.init(ctx)
        AuditLogger.init(ctx)
        GlobalState.config = stored
        val st = Robolectric.buildActivity(StockTakeActivity::class.java).setup().get()
        assertEquals("Cycle Count", st.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals(st.getString(R.string.mode_barcode_confirm), st.findViewById<TextView>(R.id.tvModeLabel).text.toString())
        // In BARCODE_CONFIRM mode the quantity panel is hidden, and turning the location switch on
        // shows the location panel.
        assertEquals(View.GONE, st.findViewById<View>(R.id.panelQty).visibility)
        assertEquals(View.VISIBLE, st.findViewById<View>(R.id.panelLocation).visibility)
        val file = StockTakeActivity::class.java.getDeclaredField("outputFile").apply { isAccessible = true }.get(st) as File
        // The file name is T001_ followed by an 8-digit date and a 6-digit time, then the title.
        // In the title the spaces, slash and comma each become an underscore and the result is cut
        // to 20 characters, so Aisle 3/B, north wall becomes Aisle_3_B__north_wal.
        assertTrue(file.name, file.name.matches(Regex("T001_\\d{8}_\\d{6}_Aisle_3_B__north_wal\\.csv")))
    }

    @Test
    fun blankNameSavesAsStockTakeAndBackDiscardsEdits() {
        // An empty stored function name shows as Stock Take, and the unknown mode falls back to
        // spinner position 0. A blank name entered on save is also stored as Stock Take.
        val a = open(AppSettings(countFunctionName = "", scanOrderMode = "UNKNOWN"))
        assertEquals("Stock Take", a.findViewById<EditText>(R.id.etFunctionName).text.toString())
        assertEquals(0, a.findViewById<Spinner>(R.id.spinnerScanMode).selectedItemPosition)
        a.edit("  ", "", 0, false)
        a.findViewById<View>(R.id.btnSave).performClick()
        assertEquals("Stock Take", AppPreferences.load(ctx).countFunctionName)

        val before = AppPreferences.load(ctx)
        val b = open(before)
        // Back after editing finishes without saving, so both the stored preferences and
        // GlobalState.config still equal what was there before.
        b.edit("Other", "T", 4, true)
        b.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(b.isFinishing)
        assertEquals(before, AppPreferences.load(ctx))
        assertEquals(before, GlobalState.config)
    }
}
