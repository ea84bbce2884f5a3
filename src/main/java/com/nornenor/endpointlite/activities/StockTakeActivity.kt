/*
 * Runs a stock-count session screen. Barcodes arrive from hardware scanner broadcasts, the camera
 * scanner, or Enter and IME actions typed into the barcode field, and all of them go through
 * processBarcode. processBarcode debounces them, then either adds a record at once or stages the
 * barcode for confirmation, quantity or location entry, depending on the configured scan order
 * mode. triggerAdd collects the staged values and passes them to addRecord, which stores the line
 * through the adapter, appends it to the session CSV and refreshes counts, status, sound and audit
 * log. saveData rewrites the file from the adapter, shareFile saves and then uploads or opens the
 * share sheet, and handleBack prompts while unsaved lines exist.
 */
package com.nornenor.endpointlite.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.nornenor.endpointlite.R
import com.nornenor.endpointlite.adapters.ScanRecordAdapter
import com.nornenor.endpointlite.common.AuditLogger
import com.nornenor.endpointlite.common.CsvHelper
import com.nornenor.endpointlite.common.FileHelper
import com.nornenor.endpointlite.common.GlobalState
import com.nornenor.endpointlite.common.SoundManager
import com.nornenor.endpointlite.common.SyncManager
import com.nornenor.endpointlite.model.ScanRecord
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Screen state is held in the fields below; config values are copied in by loadConfig on create
 * and again on every resume.
 */
class StockTakeActivity : AppCompatActivity() {

    private lateinit var tvTitle: TextView

    private lateinit var tvStatus: TextView

    private lateinit var tvItemCount: TextView

    private lateinit var tvTotalUnits: TextView

    private lateinit var tvModeLabel: TextView

    private lateinit var etBarcode: EditText

    private lateinit var panelQty: View

    private lateinit var etQty: EditText

    private lateinit var panelLocation: View

    private lateinit var etLocation: EditText

    private lateinit var rvRecords: RecyclerView

    private lateinit var btnAdd: Button

    private lateinit var btnClear: Button

    private lateinit var btnSave: Button

    private lateinit var btnShare: Button

    private lateinit var btnReport: Button

    private lateinit var btnBack: Button

    // Optional UI elements — null if not present in the layout.
    private var btnCameraScan: Button? = null

    private var btnToggleKeyboard: Button? = null

    private lateinit var adapter: ScanRecordAdapter

    /**
     * Backing list handed to ScanRecordAdapter in setupRecyclerView; everything else reads records
     * through the adapter (all, totalLines, totalUnits), never through this list.
     */
    private val scanRecords = mutableListOf<ScanRecord>()

    /**
     * Copied from config; used in the session file name and passed to CsvHelper.writeRecords.
     */
    private var sessionTitle = ""

    /**
     * Shown as the screen title and in the ready status, written by saveData and used in the share
     * subject; loadConfig falls back to "Stock Take" when the configured name is blank.
     */
    private var functionName = "Stock Take"

    private var userName = ""

    private var userId = ""

    /**
     * Overwritten by loadConfig in onCreate before prepareOutputFile reads it for the file name.
     */
    private var terminalNumber = "T001"

    /**
     * Session CSV path; set in onCreate and replaced after a clear, and saveData rebuilds it if it
     * is still null.
     */
    private var outputFile: File? = null

    /**
     * Set by every addRecord and cleared only by a successful saveData or a clear; handleBack uses
     * it to decide whether to prompt.
     */
    private var saveRequired = false

    /**
     * When true, needsLocation is true in every mode, so the location panel shows and triggerAdd
     * reads the location field even in BARCODE_ONLY or BARCODE_QTY.
     */
    private var recordLocation = false

    /**
     * Compared against the five mode strings handled in setupScanMode, processBarcode, triggerAdd
     * and onQtyConfirmed.
     */
    private var scanOrderMode = "BARCODE_ONLY"

    /**
     * Holds the scanned code in BARCODE_CONFIRM mode until Add is pressed; triggerAdd reads it
     * instead of the text field and clears it afterwards.
     */
    private var pendingBarcode = ""

    /** Whether this screen last showed (true) or hid (false) the soft keyboard. */
    private var keyboardShown = false

    /**
     * Debounce tracking — ignores repeated deliveries of the same barcode
     * within [debounceMs] milliseconds.
     */
    private var lastProcessedBarcode = ""

    /**
     * Zero means no stamp: now minus 0 is far above debounceMs, so the next scan is never dropped.
     */
    private var lastProcessedTimeMs = 0L

    /**
     * Example: the same code delivered at 1000 ms and 1250 ms is dropped the second time (250 <
     * 300); at 1300 ms it is processed, since 300 is not below 300.
     */
    private val debounceMs = 300L

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts are handled only while the
     * screen is in the foreground.
     */
    private val barcodeReceiver = object : BroadcastReceiver() {

        // The extras are tried in the fixed order below and the first non-null one wins; when none
        // is present the broadcast is ignored.
        override fun onReceive(ctx: Context, intent: Intent) {

            // Scanner services use different extra keys for the decoded value.
            val data =
                intent.getStringExtra("value")
                    ?: intent.getStringExtra("barcode_data")
                    // Symbol DataWedge
                    ?: intent.getStringExtra("com.symbol.datawedge.data_string")
                    // Honeywell AIDC
                    ?: intent.getStringExtra("com.honeywell.aidc.barcodedata")
                    ?: intent.getStringExtra("SCAN_BARCODE1")
                    ?: intent.getStringExtra("scannerdata")
                    ?: intent.getStringExtra("barcodeData")
                    ?: intent.getStringExtra("decode_msg")
                    ?: intent.getStringExtra("data")
                    ?: intent.getStringExtra("scanData")
                    ?: intent.getStringExtra("barcode_string")

                    ?: return

            // A value of only whitespace trims to empty and is dropped here, so processBarcode
            // never receives it from this path.
            val trimmed = data.trim()

            if (trimmed.isNotBlank())
                processBarcode(trimmed)
        }
    }

    /**
     * Launcher for the camera barcode scanner — contents are null
     * when the user cancels; otherwise the scanned barcode string.
     */
    private val cameraBarcodeLauncher: ActivityResultLauncher<ScanOptions> =
        registerForActivityResult(
            ScanContract()
        ) { result -> onCameraBarcodeResult(result) }

    /**
     * Opens the camera scanner for all barcode formats.
     */
    private fun onCameraScanClick(@Suppress("UNUSED_PARAMETER") v: View) {

        // Each option applies only to this launch; the result returns through
        // cameraBarcodeLauncher to onCameraBarcodeResult.
        val options = ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.ALL_CODE_TYPES)
            setPrompt(getString(R.string.camera_scan_prompt))
            setCameraId(0)           // rear camera
            // The scanner's own beep is off; addRecord plays SoundManager.playOk when a record is
            // actually stored.
            setBeepEnabled(false)
            setBarcodeImageEnabled(false)
            setOrientationLocked(false)
        }

        // The launcher is created as a field initializer because registerForActivityResult must be
        // called before the activity reaches STARTED.
        cameraBarcodeLauncher.launch(options)
    }

    private fun onCameraBarcodeResult(result: ScanIntentResult) {

        // Contents are trimmed before processing, as with broadcasts, so the debounce compares the
        // same form of the code.
        val contents = result.contents

        if (contents.isNullOrBlank()) return  // user pressed Cancel

        processBarcode(contents.trim())
    }

    /**
     * Hardware key shortcuts:
     *   ESCAPE / F1 → prompt save/discard then exit
     *   F2          → Add
     *   F3          → Save Data
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean = when (keyCode) {
        // Returning true marks the key as handled; any other key falls through to the default
        // handling.
        KeyEvent.KEYCODE_ESCAPE,
        KeyEvent.KEYCODE_F1                                           -> { handleBack(); true }

        KeyEvent.KEYCODE_F2                                           -> { triggerAdd(); true }

        KeyEvent.KEYCODE_F3                                           -> { saveData(); true }

        else                                                          -> super.onKeyDown(keyCode, event)
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        // The order matters. loadConfig must run before prepareOutputFile, which builds the file
        // name from terminalNumber and sessionTitle, and before bindViews, which sets the title
        // from functionName. Views must be bound before any setup call touches them.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_take)
        loadConfig()
        prepareOutputFile()
        bindViews()
        setupRecyclerView()
        setupBarcodeField()
        setupOtherFields()
        setupButtons()
        updateScreen()
        // setupScanMode runs last so it can read scanOrderMode and set visibility on views that
        // are already bound.
        setupScanMode()
    }

    override fun onResume() {
        // Config is reloaded here, but outputFile is not rebuilt, so a changed terminal number or
        // session title only affects files prepared later, after a clear.
        super.onResume()
        // Reload config so mode changes take effect when returning to this screen.
        loadConfig()
        setupScanMode()
        registerBarcodeReceiver()
        // The focus request is posted to the view's queue so it runs after onResume returns; in
        // LOCATION_BARCODE_QTY the location is expected first.
        etBarcode.post { (if (scanOrderMode == "LOCATION_BARCODE_QTY") etLocation else etBarcode).requestFocus() }
    }

    override fun onPause() {
        super.onPause()
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; any exception here is swallowed.
        try {
            unregisterReceiver(barcodeReceiver)
        } catch (_: Exception) {
        }
    }

    /**
     * Reads the shared GlobalState.config each time it is called, so the values reflect whatever
     * the config holds at that moment.
     */
    private fun loadConfig() {
        val cfg = GlobalState.config
        scanOrderMode = cfg.scanOrderMode
        recordLocation = cfg.recordLocation
        userName = cfg.userName
        userId = cfg.userId
        terminalNumber = cfg.terminalNumber
        sessionTitle = cfg.sessionTitle
        functionName = cfg.countFunctionName.ifBlank { "Stock Take" }
    }

    private fun bindViews() {
        tvTitle = findViewById(R.id.tvTitle)
        tvStatus = findViewById(R.id.tvStatus)
        tvItemCount = findViewById(R.id.tvItemCount)
        tvTotalUnits = findViewById(R.id.tvTotalUnits)
        tvModeLabel = findViewById(R.id.tvModeLabel)
        etBarcode = findViewById(R.id.etBarcode)
        panelQty = findViewById(R.id.panelQty)
        etQty = findViewById(R.id.etQty)
        panelLocation = findViewById(R.id.panelLocation)
        etLocation = findViewById(R.id.etLocation)
        rvRecords = findViewById(R.id.rvRecords)
        btnAdd = findViewById(R.id.btnAdd)
        btnClear = findViewById(R.id.btnClear)
        btnSave = findViewById(R.id.btnSave)
        btnShare = findViewById(R.id.btnShare)
        btnReport = findViewById(R.id.btnReport)
        btnBack = findViewById(R.id.btnBack)

        // Optional views — may be null.
        btnCameraScan = findViewById(R.id.btnCameraScan)
        btnToggleKeyboard = findViewById(R.id.btnToggleKeyboard)
        // Relies on loadConfig having already set functionName.
        tvTitle.text = functionName
    }

    // ── Scan mode setup ───────────────────────────────────────────────────────

    private fun needsLocation(): Boolean =
        scanOrderMode == "BARCODE_QTY_LOCATION" || scanOrderMode == "LOCATION_BARCODE_QTY" || recordLocation

    /**
     * Example: in BARCODE_CONFIRM the quantity panel is hidden, the location panel shows only if
     * recordLocation is set, and Add is visible so the pending scan can be confirmed.
     */
    private fun setupScanMode() {
        val hasQty = scanOrderMode in listOf(
            "BARCODE_QTY", "BARCODE_QTY_LOCATION", "LOCATION_BARCODE_QTY"
        )
        val hasLocation = needsLocation()

        panelQty.visibility = if (hasQty) View.VISIBLE else View.GONE
        panelLocation.visibility = if (hasLocation) View.VISIBLE else View.GONE
        // BARCODE_ONLY stores each scan directly in processBarcode, so it has no Add button.
        btnAdd.visibility = if (scanOrderMode == "BARCODE_ONLY") View.GONE else View.VISIBLE

        tvModeLabel.text = when (scanOrderMode) {
            "BARCODE_ONLY" -> getString(R.string.mode_barcode_only)
            "BARCODE_CONFIRM" -> getString(R.string.mode_barcode_confirm)
            "BARCODE_QTY" -> getString(R.string.mode_barcode_qty)
            "BARCODE_QTY_LOCATION" -> getString(R.string.mode_barcode_qty_location)
            "LOCATION_BARCODE_QTY" -> getString(R.string.mode_location_barcode_qty)

            else -> getString(R.string.mode_barcode_only)
        }

        // Sets the initial focus; processBarcode uses this focus to decide whether a scan is a
        // location in LOCATION_BARCODE_QTY mode.
        if (scanOrderMode == "LOCATION_BARCODE_QTY") etLocation.requestFocus()
        else etBarcode.requestFocus()
    }

    private fun registerBarcodeReceiver() {
        // Every action below leads to the same receiver, which then checks the extras.
        val filter = IntentFilter().apply {
            addAction("android.intent.action.SCANRESULT")
            addAction("com.symbol.datawedge.api.ACTION")           // Zebra / Symbol
            addAction("com.honeywell.aidc.action.ACTION_AIDC_BARCODE") // Honeywell AIDC
            // NLScan / NewLand
            addAction("nlscan.action.SCANNER_RESULT")
            addAction("android.intent.action.DECODE_DATA")
            // Urovo
            addAction("urovo.rcv.message")
            addAction("com.datalogic.decode.action.DECODE")
            // BlueBird
            addAction("com.bluebird.intent.action.BARCODE_SCAN")
            // Unitech
            addAction("com.unitech.scanservice.action.UNITECH_SCAN")
            addAction("device.scan")
        }
        // The receiver lives only while the activity is in the foreground;
        // API 33+ requires an explicit export flag. Scanner services are other apps, so it is exported.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(barcodeReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(barcodeReceiver, filter)
        }
    }

    // ── Recycler view ─────────────────────────────────────────────────────────

    private fun setupRecyclerView() {
        // The adapter is created over scanRecords once; confirmClear empties it through
        // adapter.clear rather than replacing it.
        adapter = ScanRecordAdapter(scanRecords)
        rvRecords.layoutManager = LinearLayoutManager(this)
        rvRecords.adapter = adapter
    }

    // ── Barcode field ─────────────────────────────────────────────────────────

    /**
     * Keeps the soft keyboard hidden on the barcode and location fields and
     * processes the barcode when Enter or an IME action is received.
     */
    private fun setupBarcodeField() {
        // Because the focus listener hides the keyboard, it also resets keyboardShown to false
        // each time either field gains focus.
        suppressKeyboard(etBarcode)
        suppressKeyboard(etLocation)

        // Only ACTION_UP is handled, so one Enter press triggers processing once. Returning true
        // consumes the event even when the field is empty.
        etBarcode.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP &&
                (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
            ) {
                // processBarcode writes the same code back into the field, and in the staged modes
                // triggerAdd later reads it from there.
                val code = etBarcode.text.toString().trim()
                if (code.isNotBlank()) processBarcode(code)
                true
            } else false
        }

        // Soft keyboards and some scanners send an editor action instead of an Enter key event;
        // SEARCH, NEXT and DONE are all treated as submit.
        etBarcode.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_NEXT ||
                actionId == EditorInfo.IME_ACTION_DONE
            ) {
                val code = etBarcode.text.toString().trim()
                if (code.isNotBlank()) processBarcode(code)
                true
            } else false
        }
    }

    /**
     * Attaches a focus-change listener to the given [editText] that hides the
     * soft keyboard whenever the field gains focus.
     */
    private fun suppressKeyboard(editText: EditText) {
        editText.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) hideKeyboard(view)
        }
    }

    /**
     * Toggles the soft keyboard for the barcode field.
     */
    private fun onToggleKeyboardClick(@Suppress("UNUSED_PARAMETER") v: View) {
        // isActive can't tell: etBarcode is the input target whenever it has focus, keyboard or not.
        if (keyboardShown) hideKeyboard(etBarcode)
        else showKeyboard(etBarcode)
    }

    private fun showKeyboard(view: EditText) {
        // requestFocus may fire the suppressKeyboard listener, which hides the keyboard and clears
        // keyboardShown. The show call and the flag set come afterwards, so they take effect.
        view.isFocusableInTouchMode = true
        view.requestFocus()
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_FORCED asks for the keyboard even though the field's focus listener keeps hiding it
        // on focus changes.
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED)
        keyboardShown = true
    }

    private fun hideKeyboard(view: View) {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the view's window token; keyboardShown is cleared whether or not a keyboard was
        // visible.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
        keyboardShown = false
    }

    /**
     * Only builds the path; this method creates no file, and the first write comes from addRecord
     * or saveData.
     */
    private fun prepareOutputFile() {
        val folder = FileHelper.dataFolder(this)
        val fileName = FileHelper.newSessionFileName(terminalNumber, sessionTitle)
        outputFile = File(folder, fileName)
    }

    // ── Other fields ──────────────────────────────────────────────────────────

    private fun setupOtherFields() {
        // Enter on the quantity field means the quantity is confirmed; onQtyConfirmed decides
        // whether a location is still needed.
        etQty.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP &&
                (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
            ) {
                onQtyConfirmed(); true
            } else false
        }
        etQty.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                onQtyConfirmed(); true
            } else false
        }

        // Enter on the location field adds the record. Trace for LOCATION_BARCODE_QTY with a typed
        // location and no barcode yet: triggerAdd finds the barcode blank, shows the scan-first
        // error and moves focus to the barcode, leaving the location text in place.
        etLocation.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP &&
                (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
            ) {
                triggerAdd(); true
            } else false
        }
        etLocation.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                triggerAdd(); true
            } else false
        }
    }

    private fun onQtyConfirmed() {
        // needsLocation is always true in these two modes, so the check below reduces to
        // isLocMode. In BARCODE_QTY with recordLocation set, confirming the quantity adds at once
        // with whatever the location field holds.
        val isLocMode = scanOrderMode == "BARCODE_QTY_LOCATION" ||
                scanOrderMode == "LOCATION_BARCODE_QTY"
        if (needsLocation() && isLocMode) {
            // LOCATION_BARCODE_QTY trace: location scan fills the location field, then a barcode
            // scan moves focus to the quantity field, Enter returns focus to the selected
            // location, and Enter there adds the record.
            etLocation.requestFocus()
            etLocation.selectAll()
            showStatus(getString(R.string.status_enter_location), false)
        } else {
            triggerAdd()
        }
    }

    private fun setupButtons() {
        btnAdd.setOnClickListener { triggerAdd() }
        btnClear.setOnClickListener { confirmClear() }
        btnSave.setOnClickListener { saveData() }
        btnShare.setOnClickListener { shareFile() }
        // Opens the report screen without saving first.
        btnReport.setOnClickListener { startActivity(Intent(this, ReportActivity::class.java)) }
        btnBack.setOnClickListener { handleBack() }
        btnCameraScan?.setOnClickListener { onCameraScanClick(it) }
        btnToggleKeyboard?.setOnClickListener { onToggleKeyboardClick(it) }
    }

    // ── Scan processing ───────────────────────────────────────────────────────

    /**
     * Filter out duplicate barcode deliveries from scanner modules that fire
     * the same result more than once per physical scan.
     * A barcode is only processed once within [debounceMs] milliseconds.
     */
    private fun processBarcode(barcode: String) {
        // Every input path (broadcast, camera, typed Enter or IME action) ends here, so the
        // debounce below covers all of them.
        if (barcode.isBlank()) return

        // ── Debounce ──────────────────────────────────────────────────────
        val now = System.currentTimeMillis()
        // Only an identical code is dropped; a different code is always processed, even within
        // debounceMs.
        if (barcode == lastProcessedBarcode && (now - lastProcessedTimeMs) < debounceMs) {
            return
        }
        // The stamp is set before the mode checks, so it also applies to scans that are only taken
        // as a location.
        lastProcessedBarcode = barcode
        lastProcessedTimeMs = now

        // ── Redirect to LOCATION field in LOCATION_BARCODE_QTY mode ──────
        val locationFocused = etLocation.isFocused
        // Only in LOCATION_BARCODE_QTY with the location field focused is the scan taken as a
        // location; it fills etLocation, and focus moves to the barcode field for the item scan.
        if (locationFocused && scanOrderMode == "LOCATION_BARCODE_QTY") {
            etLocation.setText(barcode)
            etBarcode.text.clear()
            showStatus(getString(R.string.status_location_set, barcode), false)
            etBarcode.requestFocus()
            return
        }

        // The field keeps the scanned code; triggerAdd reads it back in every mode except
        // BARCODE_CONFIRM.
        etBarcode.setText(barcode)
        // Vibrate to confirm the scan to the user
        SoundManager.vibrate(this)

        when (scanOrderMode) {
            "BARCODE_ONLY" -> {
                // Adds with quantity 1 immediately. Since the debounce stamp is kept here, a
                // duplicate delivery of the same scan within debounceMs is dropped instead of
                // counted twice.
                addRecord(code = barcode, qty = 1)
                etBarcode.text.clear()
                // Re-focus for the next scan
                etBarcode.requestFocus()
            }

            "BARCODE_CONFIRM" -> {
                // A second scan before Add replaces the pending code; nothing is stored until
                // triggerAdd runs.
                pendingBarcode = barcode
                showStatus(getString(R.string.status_pending_confirm, barcode), false)
                btnAdd.setText(R.string.btn_add_confirm)
            }

            "BARCODE_QTY", "BARCODE_QTY_LOCATION" -> {
                // Pre-fills the default quantity and selects it, so typing a number replaces it.
                etQty.setText(getString(R.string.default_qty))
                etQty.requestFocus()
                etQty.selectAll()
                showStatus(getString(R.string.status_barcode_enter_qty, barcode), false)
            }

            "LOCATION_BARCODE_QTY" -> {
                // Same quantity step as the other quantity modes; the location was already
                // captured through the redirect above.
                etQty.setText(getString(R.string.default_qty))
                etQty.requestFocus()
                etQty.selectAll()
                showStatus(getString(R.string.status_barcode_enter_qty, barcode), false)
            }
        }
    }

    private fun triggerAdd() {
        // In BARCODE_CONFIRM the text field is ignored and only the pending scan counts.
        val barcode = if (scanOrderMode == "BARCODE_CONFIRM") pendingBarcode
        else etBarcode.text.toString().trim()

        // Nothing is reset on this path, so a typed location or quantity survives for the next
        // attempt.
        if (barcode.isBlank()) {
            showStatus(getString(R.string.status_scan_first), true)
            etBarcode.requestFocus(); return
        }

        // Examples: "12" gives 12; "0", "-3", "abc" or an empty field give 1. The field is read
        // even when the quantity panel is hidden.
        val qty = etQty.text.toString().toIntOrNull()?.takeIf { it > 0 } ?: 1
        // In modes without a location, any leftover text in the field is ignored and an empty
        // location is stored.
        val location = if (needsLocation()) etLocation.text.toString().trim() else ""

        addRecord(code = barcode, qty = qty, location = location)

        etBarcode.text.clear()
        // The quantity is reset to the default string so the next record starts from it.
        etQty.setText(getString(R.string.default_qty))
        etLocation.text.clear()
        pendingBarcode = ""
        btnAdd.setText(R.string.btn_add)
        // Clearing the stamp lets the same barcode be scanned again at once for the next record.
        lastProcessedBarcode = ""
        lastProcessedTimeMs = 0L

        // Focus returns to where the next entry starts for the current mode.
        if (scanOrderMode == "LOCATION_BARCODE_QTY") etLocation.requestFocus()
        else etBarcode.requestFocus()
    }

    private fun addRecord(code: String, qty: Int = 1, location: String = "") {
        val now = Date()
        // New formatter instances are made on each call. Locale.US gives ASCII digits:
        // day/month/four-digit-year and 24-hour time.
        val fmtDate = SimpleDateFormat("dd/MM/yyyy", Locale.US)
        val fmtTime = SimpleDateFormat("HH:mm:ss", Locale.US)

        // totalCount starts equal to qty; the record the adapter returns carries the line's stored
        // total.
        val record = ScanRecord(
            barcode = code,
            quantity = qty,
            totalCount = qty,
            location = location,
            userName = userName,
            userId = userId,
            dateStamp = fmtDate.format(now),
            timeStamp = fmtTime.format(now)
        )

        // Adds the record or accumulates it onto an existing line; returns the stored record.
        val savedRecord = adapter.addOrAccumulate(record)
        rvRecords.scrollToPosition(0)

        // Append the stored record to the session file.
        outputFile?.let { CsvHelper.appendRecord(it, savedRecord) }
        // Set even though the line was just appended to the file, so leaving still prompts until
        // saveData rewrites it.
        saveRequired = true

        // Show the running total so the operator sees accumulation.
        val total = savedRecord.totalCount
        updateCounts()
        // qty is this scan's amount and total is the stored line's totalCount, which can be larger
        // when the scan was accumulated onto an existing line.
        showStatus(getString(R.string.status_scan_ok, code, qty, total), false)

        // Audio feedback
        SoundManager.playOk()

        // Reset debounce so the next scan of the same item isn't blocked. BARCODE_ONLY adds on the
        // scan itself, so it keeps the stamp and a second delivery of that scan is dropped.
        if (scanOrderMode != "BARCODE_ONLY") {
            lastProcessedBarcode = ""
            lastProcessedTimeMs = 0L
        }

        // Audit log; failures are ignored
        try {
            // An exception from the logger is caught so it cannot stop the scan from being
            // recorded.
            AuditLogger.log(userId, userName, "SCAN", "$code qty=$qty loc=$location")
        } catch (_: Exception) {
        }
    }

    // ── Clear ─────────────────────────────────────────────────────────────────

    private fun confirmClear() {
        // Nothing changes until the positive button is pressed; Cancel just dismisses the dialog.
        AlertDialog.Builder(this, R.style.Theme_EndPointLite_Dialog)
            .setTitle(R.string.dialog_clear_title)
            .setMessage(R.string.dialog_clear_message)
            .setPositiveButton(R.string.btn_clear) { _, _ ->
                adapter.clear()
                saveRequired = false
                // A new path is prepared so later records go to a different file; this code does
                // not delete the previous one.
                prepareOutputFile()
                updateCounts()
                // Debounce is reset so the first scan after clearing is never dropped.
                lastProcessedBarcode = ""
                lastProcessedTimeMs = 0L
                showStatus(getString(R.string.status_cleared), false)
                etBarcode.requestFocus()
                AuditLogger.log(userId, userName, "CLEAR_SESSION", "")
            }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }

    // ── Back (save prompt) ────────────────────────────────────────────────────

    private fun handleBack() {
        // Only prompts when there are unsaved changes and at least one line; after a clear or a
        // successful save, back exits at once.
        if (saveRequired && adapter.totalLines() > 0) {
            AlertDialog.Builder(this, R.style.Theme_EndPointLite_Dialog)
                .setTitle(R.string.dialog_unsaved_title)
                .setMessage(getString(R.string.dialog_unsaved_message, adapter.totalLines()))
                .setPositiveButton(R.string.dialog_save_exit) { _, _ ->
                    saveData()
                    // A failed save keeps the screen open, with its error in the status line.
                    if (!saveRequired) finish()
                }
                .setNegativeButton(R.string.dialog_exit_no_save) { _, _ ->
                    finish()
                }
                .setNeutralButton(R.string.btn_cancel, null)
                .show()
        } else {
            // Nothing to lose, so the screen closes without a dialog.
            finish()
        }
    }

    // ── Save ──────────────────────────────────────────────────────────────────

    private fun saveData() {
        // With no lines, nothing is written and saveRequired keeps its value.
        if (adapter.totalLines() == 0) {
            showStatus(getString(R.string.status_no_data_save), true); return
        }
        try {
            // outputFile is normally set by onCreate; this rebuilds it from the current config if
            // it is still null.
            if (outputFile == null) prepareOutputFile()
            val file = outputFile!!
            // Rewrite the whole session file.
            CsvHelper.writeRecords(
                file,
                adapter.all,
                sessionTitle,
                userName,
                userId,
                functionName
            )
            // Reached only when writeRecords returns without throwing, so a failed write leaves
            // saveRequired true.
            saveRequired = false
            showStatus(getString(R.string.status_saved, file.name), false)
            AuditLogger.log(userId, userName, "SAVE", file.name)
            Toast.makeText(this, R.string.toast_file_saved, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // The message from the caught exception is shown in the status line.
            showStatus(getString(R.string.status_save_error, e.message), true)
        }
    }

    // ── Share ─────────────────────────────────────────────────────────────────

    /**
     * Saves any unsaved data, then uploads the CSV file for the SMB, FTP, API and BLUETOOTH share
     * methods, or opens the system share-sheet with it for LOCAL and EMAIL.
     */
    private fun shareFile() {
        // An empty session shares nothing and does not call saveData.
        if (adapter.totalLines() == 0) {
            showStatus(getString(R.string.status_no_data_share), true); return
        }
        // saveData reports its own errors in the status line; sharing then continues with whatever
        // file exists.
        saveData()   // ensure CSV is flushed before sharing
        val file = outputFile ?: return
        // The share aborts with an error status when no file is present on disk at this point.
        if (!file.exists()) {
            showStatus(getString(R.string.status_file_not_found), true); return
        }

        // The four listed methods upload through SyncManager; any other setting, such as LOCAL or
        // EMAIL, uses the Android share sheet.
        if (GlobalState.config.shareMethod in listOf("SMB", "FTP", "API", "BLUETOOTH")) syncViaNetwork(file)
        else shareViaAndroid(file)
    }

    /** Opens the system share-sheet with the CSV file as an attachment. */
    private fun shareViaAndroid(file: File) {
        try {
            // getUriForFile throws IllegalArgumentException when the file is outside the
            // provider's configured paths; that lands in the catch below.
            val uri = androidx.core.content.FileProvider.getUriForFile(
                this,
                "${packageName}.fileprovider",
                file
            )
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/csv"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "$functionName \u2014 ${file.name}")
                // Pre-populate the To field when the user configured a share email.
                if (GlobalState.config.shareMethod == "EMAIL"
                    && GlobalState.config.shareEmail.isNotBlank()
                ) {
                    putExtra(
                        Intent.EXTRA_EMAIL,
                        arrayOf(GlobalState.config.shareEmail)
                    )
                }
                // Without this flag the receiving app could not open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // The chooser lets the user pick a target app each time.
            startActivity(
                Intent.createChooser(
                    intent,
                    getString(R.string.share_chooser_title)
                )
            )
            // Logged when the chooser opens, not when the receiving app actually sends the file.
            AuditLogger.log(userId, userName, "SHARE", file.name)
        } catch (e: Exception) {
            showStatus(getString(R.string.status_share_error, e.message), true)
        }
    }

    /**
     * Uploads the CSV file with [SyncManager] on a background thread.
     */
    private fun syncViaNetwork(file: File) {
        // The status is shown before the thread starts, so the operator sees the upload begin.
        showStatus(getString(R.string.status_sending, file.name), false)
        // Disabled until runSyncUpload reports back, so a second upload cannot start while one is
        // running.
        btnShare.isEnabled = false
        // The network call would block the UI thread, so it runs on a plain background thread.
        Thread {
            runSyncUpload(file)
        }.start()
    }

    /** Uploads [file] on the current (background) thread and reports the result on the UI thread. */
    private fun runSyncUpload(file: File) {
        // Blocks this background thread until the upload returns a result with success and
        // message.
        val result = SyncManager.upload(this, file)
        // View updates must run on the main thread, so the result is posted there.
        runOnUiThread {
            btnShare.isEnabled = true
            if (result.success) {
                showStatus(getString(R.string.status_sync_ok, result.message), false)
                AuditLogger.log(
                    userId,
                    userName,
                    "SYNC",
                    "${GlobalState.config.shareMethod}: ${file.name}"
                )
            } else {
                showStatus(getString(R.string.status_sync_error, result.message), true)
                AuditLogger.log(
                    userId,
                    userName,
                    "SYNC_ERROR",
                    "${GlobalState.config.shareMethod}: ${result.message}"
                )
            }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun updateScreen() {
        // Called once from onCreate after the views are bound; adapter counts are zero then unless
        // the adapter started with data.
        updateCounts()
        showStatus(getString(R.string.status_ready, functionName), false)
    }

    private fun updateCounts() {
        // Lines and units come from the adapter's totalLines and totalUnits.
        tvItemCount.text = getString(R.string.label_lines, adapter.totalLines())
        tvTotalUnits.text = getString(R.string.label_units, adapter.totalUnits())
    }

    /**
     * The text colour shows whether the message is an error or an ordinary status; each call
     * replaces the previous message.
     */
    private fun showStatus(message: String, isError: Boolean) {
        tvStatus.text = message
        tvStatus.setTextColor(
            getColor(
                when {
                    isError -> R.color.error_red
                    else -> R.color.status_ok
                }
            )
        )
    }
}
