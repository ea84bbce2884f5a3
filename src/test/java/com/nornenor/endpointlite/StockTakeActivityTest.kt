/*
 * Exercises the stock take screen end to end under Robolectric. start() builds a config for one
 * scan order mode, sets up sound and audit logging, and builds a fresh activity, pausing any
 * earlier one so that only the newest takes scanner broadcasts. Several modes can therefore run in
 * one test. Input arrives three ways: key events through the window, DataWedge broadcasts, and
 * camera results fed back through the activity's shadow. Results are read from the labels, the
 * record adapter, the session CSV found through FileHelper, the sound pool and vibrator shadows,
 * and an FTP server started per test that @After stops.
 */
package com.nornenor.endpointlite

import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Context
import android.content.Intent
import android.media.SoundPool
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.client.android.Intents
import com.nornenor.endpointlite.activities.ReportActivity
import com.nornenor.endpointlite.activities.StockTakeActivity
import com.nornenor.endpointlite.adapters.ScanRecordAdapter
import com.nornenor.endpointlite.common.AuditLogger
import com.nornenor.endpointlite.common.CsvHelper
import com.nornenor.endpointlite.common.FileHelper
import com.nornenor.endpointlite.common.GlobalState
import com.nornenor.endpointlite.common.SoundManager
import com.nornenor.endpointlite.model.AppSettings
import java.io.File
import org.apache.ftpserver.FtpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVibrator

/**
 * Scanning and session file actions on StockTakeActivity, with the rules they rest on (scan
 * order modes, debounce, accumulation, CSV quoting); Share by FTP goes to an embedded server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class StockTakeActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var screen: StockTakeActivity
    /**
     * Kept between start() calls so the previous screen can be paused.
     */
    private var running: ActivityController<StockTakeActivity>? = null
    /**
     * Held so stopFtp can shut the server down even when an assertion fails first.
     */
    private var ftp: FtpServer? = null

    @After fun stopFtp() { ftp?.stop() }

    private fun start(mode: String = "BARCODE_ONLY", block: AppSettings.() -> Unit = {}) {
        // The block runs on the new AppSettings before it becomes GlobalState.config, so a test
        // can add fields such as recordLocation to the chosen mode.
        GlobalState.config = AppSettings(scanOrderMode = mode, userName = "Ann", userId = "U1").apply(block)
        SoundManager.init(app)
        AuditLogger.init(app)
        clearFileProviderCache()
        running?.pause() // the screen before stops taking scanner broadcasts, as when it leaves the front
        running = Robolectric.buildActivity(StockTakeActivity::class.java).setup()
        screen = running!!.get()
        // Runs the work the activity posted while starting, before the test acts.
        idle()
    }

    private fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()
    private fun str(id: Int, vararg args: Any) = screen.getString(id, *args)
    private fun click(id: Int) = screen.findViewById<View>(id).performClick()
    /**
     * Calls onKeyDown directly, without going through focus; the tests use it for the F-keys and
     * Escape.
     */
    private fun key(code: Int) = screen.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun dialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        idle()
    }
    /**
     * The adapter's list holds the screen's record lines, one per barcode and location pair.
     */
    private fun lines() = (screen.findViewById<RecyclerView>(R.id.rvRecords).adapter as ScanRecordAdapter).all
    /**
     * Takes the first data file found; tests that need a second file pick it out themselves.
     */
    private fun sessionFile() = FileHelper.listDataFiles(app).first()
    private val vibrator get() = shadowOf(app.getSystemService(Vibrator::class.java))

    /** Types [value] into field [id], which must have focus, then presses Enter as the window delivers it. */
    private fun enter(id: Int, value: String? = null) {
        // Checks that focus has moved to this field, so each step also checks how the screen hands
        // focus on.
        assertEquals(id, screen.window.decorView.findFocus()?.id)
        value?.let { screen.findViewById<EditText>(id).setText(it) }
        // Sent through dispatchKeyEvent as a down and then an up, so both the focused view and the
        // activity see a full key press.
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP))
            screen.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_ENTER))
    }

    /** Presses the soft keyboard's action key (Next or Done, as field [id] offers it); [id] must have focus. */
    private fun imeAction(id: Int) {
        assertEquals(id, screen.window.decorView.findFocus()?.id)
        val info = EditorInfo()
        // onCreateInputConnection fills info from the field, and masking imeOptions keeps only the
        // action the layout declared.
        screen.findViewById<EditText>(id).onCreateInputConnection(info).performEditorAction(info.imeOptions and EditorInfo.IME_MASK_ACTION)
    }

    private fun broadcast(code: String) {
        // setPackage delivers the broadcast only to this app. The data_string extra carries the
        // scanned code, and idle() lets the receiver run.
        app.sendBroadcast(Intent("com.symbol.datawedge.api.ACTION").setPackage(app.packageName)
            .putExtra("com.symbol.datawedge.data_string", code))
        idle()
    }

    private fun camera(code: String) {
        click(R.id.btnCameraScan)
        // The camera scan is started for a result, and the reply carries the code under the scan
        // library's result key.
        val started = shadowOf(screen).nextStartedActivityForResult.intent
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, code))
    }

    @Test
    fun keyboardBroadcastAndCameraScansAddLinesWithFeedbackAndGoToTheSessionCsv() {
        start()
        assertTrue(shadowOf(app).registeredReceivers.any { // the scanner service is another app
            it.intentFilter.hasAction("com.symbol.datawedge.api.ACTION") && it.flags and Context.RECEIVER_EXPORTED != 0 })
        enter(R.id.etBarcode, "A1")
        broadcast("A1") // the scanner delivering the same scan twice counts it once
        // Waiting 300 ms takes the third A1 past the debounce window, so it counts.
        Thread.sleep(300)
        broadcast("A1")
        camera("B\"2,x")
        // Two lines, A1 and the camera code, hold three units: A1 counted twice and the camera
        // code once.
        assertEquals(str(R.string.label_lines, 2), text(R.id.tvItemCount))
        assertEquals(str(R.string.label_units, 3), text(R.id.tvTotalUnits))
        assertEquals(str(R.string.status_scan_ok, "B\"2,x", 1, 1), text(R.id.tvStatus))
        // Read by reflection from SoundManager's private static pool to check that the success
        // sound played.
        val pool = SoundManager::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(null) as SoundPool
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.sound_ok))
        assertTrue(vibrator.isVibrating)

        val rows = sessionFile().readLines()
        assertTrue(rows[0].startsWith("\"Barcode\""))
        assertEquals(listOf("A1|1|1||Ann|U1", "A1|1|2||Ann|U1", "B\"2,x|1|1||Ann|U1"),
            rows.drop(1).map { CsvHelper.parseCsvLine(it).take(6).joinToString("|") })
        val report = Robolectric.buildActivity(ReportActivity::class.java).setup().get()
        // The report opens with this session's file selected, showing one row per scan.
        assertEquals(sessionFile().name, report.findViewById<Spinner>(R.id.spinnerFiles).selectedItem)
        assertEquals(3, report.findViewById<RecyclerView>(R.id.rvRecords).adapter!!.itemCount)

        val imm = shadowOf(app.getSystemService(InputMethodManager::class.java))
        click(R.id.btnToggleKeyboard)
        assertTrue(imm.isSoftInputVisible)
        click(R.id.btnToggleKeyboard)
        assertFalse(imm.isSoftInputVisible)
    }

    @Test
    fun eachScanOrderModeTakesItsStepsAndLinesAccumulatePerBarcodeAndLocation() {
        start("BARCODE_CONFIRM")
        broadcast("C1")
        // In confirm mode a scan waits, the Add button shows its confirm label, and no line is
        // added until F2.
        assertEquals(str(R.string.status_pending_confirm, "C1"), text(R.id.tvStatus))
        assertEquals(str(R.string.btn_add_confirm), text(R.id.btnAdd))
        assertEquals(0, lines().size)
        key(KeyEvent.KEYCODE_F2)
        assertEquals(str(R.string.status_scan_ok, "C1", 1, 1), text(R.id.tvStatus))
        assertEquals(str(R.string.btn_add), text(R.id.btnAdd))

        start("BARCODE_QTY") { recordLocation = true }
        screen.findViewById<EditText>(R.id.etLocation).setText("S1")
        enter(R.id.etBarcode, "Q1")
        assertEquals(str(R.string.status_barcode_enter_qty, "Q1"), text(R.id.tvStatus))
        assertEquals(0, lines().size)
        // Reset so the next check sees only vibration caused by the broadcast that follows.
        ShadowVibrator.reset()
        broadcast("Q1")
        // While a quantity is awaited, a second scan of the same code gives no vibration.
        assertFalse(vibrator.isVibrating)
        enter(R.id.etQty, "7")
        assertEquals(str(R.string.status_scan_ok, "Q1", 7, 7), text(R.id.tvStatus))
        // The location typed before the scan is stored on the line when recordLocation is on.
        assertEquals("S1", lines().single().location)

        start("BARCODE_QTY_LOCATION")
        // Each pass enters barcode, then quantity, then location; the same barcode at the same
        // location adds up.
        for ((location, qty) in listOf("L1" to 2, "L2" to 3, "L1" to 4)) {
            enter(R.id.etBarcode, "B1")
            enter(R.id.etQty, "$qty")
            assertEquals(str(R.string.status_enter_location), text(R.id.tvStatus))
            enter(R.id.etLocation, location)
        }
        // B1 at L1 gets 2 and then 4, so its last quantity is 4 and its total 6. L2 is a separate
        // line at 3/3.
        assertEquals(listOf("B1@L1 4/6", "B1@L2 3/3"), lines().map { "${it.barcode}@${it.location} ${it.quantity}/${it.totalCount}" })
        // Units sum the totals: 6 + 3 = 9.
        assertEquals(str(R.string.label_units, 9), text(R.id.tvTotalUnits))

        start("LOCATION_BARCODE_QTY")
        broadcast("L9")
        // In this mode the first scan sets the location and the next scan is the barcode.
        assertEquals(str(R.string.status_location_set, "L9"), text(R.id.tvStatus))
        broadcast("B9")
        enter(R.id.etQty, "2")
        // Enter on the untouched location field keeps L9 and commits the line.
        enter(R.id.etLocation)
        assertEquals(str(R.string.status_scan_ok, "B9", 2, 2), text(R.id.tvStatus))
        assertEquals("B9@L9 2", lines().single().let { "${it.barcode}@${it.location} ${it.totalCount}" })
        broadcast("L8")
        broadcast("B8")
        // With nothing typed in quantity, the keyboard action on quantity and then on location
        // commits with quantity 1.
        imeAction(R.id.etQty)
        imeAction(R.id.etLocation)
        assertEquals(str(R.string.status_scan_ok, "B8", 1, 1), text(R.id.tvStatus))
    }

    @Test
    fun saveAndF3RewriteTheFileReportOpensAndClearStartsANewFile() {
        start { countFunctionName = "Cycle Count"; sessionTitle = "Aisle \"3\", B" }
        click(R.id.btnSave)
        // With no lines, Save reports that there is no data.
        assertEquals(str(R.string.status_no_data_save), text(R.id.tvStatus))
        broadcast("A1")
        broadcast("B2")
        click(R.id.btnSave)
        val file = sessionFile()
        assertEquals(str(R.string.status_saved, file.name), text(R.id.tvStatus))
        assertEquals(str(R.string.toast_file_saved), ShadowToast.getTextOfLatestToast())
        broadcast("A1")
        // After Save the file holds 4 header lines, the column header and 2 rows. The next scan
        // appends a third row, giving 8 lines.
        assertEquals(8, file.readLines().size)
        // F3 rewrites the file from the lines, so the two A1 scans merge and 4 header lines, the
        // column header and 2 rows remain.
        key(KeyEvent.KEYCODE_F3)
        val saved = file.readLines()
        assertEquals(listOf("\"Function\",\"Cycle Count\"", "\"Session Title\",\"Aisle \"\"3\"\", B\"",
            "\"User Name\",\"Ann\"", "\"User ID\",\"U1\""), saved.take(4))
        assertTrue(saved[4].startsWith("\"Barcode\""))
        assertEquals(lines().map { it.toCsvLine() }, saved.drop(5))

        click(R.id.btnReport)
        assertEquals(ReportActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        // Waits over a second so the file started after Clear can be told apart from the saved
        // one.
        Thread.sleep(1100)
        click(R.id.btnClear)
        dialogButton(BUTTON_POSITIVE)
        assertEquals(str(R.string.status_cleared), text(R.id.tvStatus))
        assertEquals(str(R.string.label_lines, 0), text(R.id.tvItemCount))
        broadcast("D4")
        // The first scan after Clear starts a new file with the column header and one row, while
        // the saved file stays as it was.
        assertEquals(2, FileHelper.listDataFiles(app).single { it != file }.readLines().size)
        assertEquals(saved, file.readLines())
    }

    @Test
    fun backAsksToSaveDiscardOrCancelOnlyWhenLinesAreUnsaved() {
        start()
        // With no lines, Back finishes without a dialog.
        click(R.id.btnBack)
        assertTrue(screen.isFinishing)

        start()
        broadcast("A1")
        click(R.id.btnBack)
        // Neutral cancels, and the screen stays open.
        dialogButton(BUTTON_NEUTRAL)
        assertFalse(screen.isFinishing)
        // Escape asks the same question. Negative discards and finishes without adding the header
        // block.
        key(KeyEvent.KEYCODE_ESCAPE)
        dialogButton(BUTTON_NEGATIVE)
        assertTrue(screen.isFinishing)
        assertFalse(sessionFile().readText().startsWith("\"Function\""))

        start()
        broadcast("A1")
        key(KeyEvent.KEYCODE_F1)
        // F1 also opens the dialog. Positive saves, so the file then begins with the header block.
        dialogButton(BUTTON_POSITIVE)
        assertTrue(screen.isFinishing)
        assertTrue(sessionFile().readText().startsWith("\"Function\""))
    }

    @Test
    fun shareOpensTheShareSheetForLocalAndEmailAndUploadsByFtp() {
        start { shareEmail = "boss@example.com" }
        click(R.id.btnShare)
        assertEquals(str(R.string.status_no_data_share), text(R.id.tvStatus))
        broadcast("A1")
        val file = sessionFile()
        // Local and Email shares wrap an ACTION_SEND in a chooser, and send() returns that inner
        // intent.
        fun send(): Intent {
            click(R.id.btnShare)
            val chooser = shadowOf(screen).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        }
        val local = send()
        assertEquals(Intent.ACTION_SEND, local.action)
        // The file is shared as a content URI from the app's FileProvider, not as a raw file path.
        assertEquals("content://com.nornenor.endpointlite.fileprovider/files/WMSEndpointLite/StockTake/${file.name}",
            local.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
        assertNull(local.getStringArrayExtra(Intent.EXTRA_EMAIL))
        // Changed after the screen opened, and the next Share uses it, so the share method is read
        // on each click.
        GlobalState.config.shareMethod = "EMAIL"
        assertArrayEquals(arrayOf("boss@example.com"), send().getStringArrayExtra(Intent.EXTRA_EMAIL))

        val root = tmp.newFolder("ftp")
        // The FTP path /data must already exist; the upload creates StockTake inside it.
        File(root, "data").mkdir()
        ftp(root)
        click(R.id.btnShare)
        val done = str(R.string.status_sync_ok, "Uploaded via FTP to /data/StockTake/${file.name}")
        // The upload runs off the main thread. This loop polls up to 50 times, 100 ms apart (about
        // five seconds), idling the looper so the status can update.
        for (i in 1..50) {
            idle()
            if (text(R.id.tvStatus) == done) break
            Thread.sleep(100)
        }
        assertEquals(done, text(R.id.tvStatus))
        assertEquals(file.readText(), File(root, "data/StockTake/${file.name}").readText())
        val audit = File(FileHelper.logFolder(app), FileHelper.logFileName()).readLines().last()
        // The first column is dropped. The rest are user id, user name, action SYNC, and the
        // method with the file name.
        assertEquals(listOf("U1", "Ann", "SYNC", "FTP: ${file.name}"), CsvHelper.parseCsvLine(audit).drop(1))
    }

    /** Points the settings at an FTP server on loopback serving [root]. */
    private fun ftp(root: File) {
        val (server, port) = startFtpServer(root)
        ftp = server
        // Changes only the FTP fields of the running config, keeping the user name and id that the
        // audit line records.
        GlobalState.config.apply {
            shareMethod = "FTP"; ftpHost = "127.0.0.1"; ftpPort = port.toString()
            ftpUser = "ftp"; ftpPassword = "ftp-pass"; ftpPath = "/data"
        }
    }
}
