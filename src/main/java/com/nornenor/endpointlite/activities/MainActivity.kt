/*
 * Serves as the home screen. It loads the saved config into GlobalState, starts folder creation on
 * a background thread, and sets up sound and the audit log. On every resume it checks the license
 * and leaves for LicenseActivity when needed, or reloads config, refreshes the title and the
 * dashboard totals read from the data files, and starts a one-second clock and battery ticker that
 * onPause stops. Keys and buttons lead to stock take, scan mode, password-gated settings or an
 * exit prompt.
 */
package com.nornenor.endpointlite.activities

import android.content.Intent
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.nornenor.endpointlite.R
import com.nornenor.endpointlite.common.AppPreferences
import com.nornenor.endpointlite.common.AuditLogger
import com.nornenor.endpointlite.common.FileHelper
import com.nornenor.endpointlite.common.GlobalState
import com.nornenor.endpointlite.common.SoundManager
import com.nornenor.endpointlite.license.LicenseActivity
import com.nornenor.endpointlite.license.LicenseManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * The view fields stay null until onCreate looks them up, and each use goes through ?. so a
     * missing view just skips that update.
     */
    private var tvDate: TextView? = null
    private var tvTitle: TextView? = null
    private var tvUserStrip: TextView? = null
    private var tvDashLines: TextView? = null
    private var tvDashUnits: TextView? = null
    private var tvDashFiles: TextView? = null
    private var imgBatt: ImageView? = null

    /**
     * The handler is bound to the main looper, so ticker and its view updates run on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The ticker re-posts itself every 1000 ms, and each step is wrapped so a clock or battery
     * failure does not end the loop. onResume posts it and onPause removes it, and without that
     * removal it would keep rescheduling in the background.
     */
    private val ticker = object : Runnable {
        override fun run() {
            try { updateClock() } catch (_: Exception) {}
            try { updateBattery() } catch (_: Exception) {}
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_main)
        // Config must be loaded before the APP_STARTED audit entry below reads userId and userName
        // from it.
        GlobalState.config = AppPreferences.load(this)

        // Folder creation runs on its own thread with errors ignored, so it can still be running
        // when the dashboard refresh in onResume lists the data files.
        Thread { try { FileHelper.createFolders(this) } catch (_: Exception) {} }.start()

        try { SoundManager.init(this) } catch (_: Exception) {}

        try { AuditLogger.init(this) } catch (_: Exception) {}
        try {
            val cfg = GlobalState.config
            AuditLogger.log(cfg.userId, cfg.userName, "APP_STARTED", "Acme Inventory Lite")
        } catch (_: Exception) {}

        tvDate = findViewById<TextView>(R.id.tvDate)
        tvTitle = findViewById<TextView>(R.id.tvTitle)
        tvUserStrip = findViewById<TextView>(R.id.tvUserStrip)
        tvDashLines = findViewById<TextView>(R.id.tvDashLines)
        tvDashUnits = findViewById<TextView>(R.id.tvDashUnits)
        tvDashFiles = findViewById<TextView>(R.id.tvDashFiles)
        imgBatt = findViewById<ImageView>(R.id.imgBattery)

        wireButtons()
        refreshTitle()
    }

    override fun onResume() {
        super.onResume()
        // Check license on every resume
        when (LicenseManager.checkStatus(this)) {
            LicenseManager.Status.UNLICENSED,
            LicenseManager.Status.EXPIRED -> {
                startActivity(Intent(this, LicenseActivity::class.java))
                finish()
                // Returning here skips reloading config and posting the ticker for an activity
                // that is already finishing.
                return
            }
            LicenseManager.Status.EXPIRING_SOON -> {
                Toast.makeText(this,
                    "License expires in ${LicenseManager.daysUntilExpiry(this)} days — contact Acme Inventory to renew.",
                    Toast.LENGTH_LONG).show()
            }
            else -> {}
        }
        // Config is reloaded on each resume so values saved while this screen was paused show in
        // the title.
        GlobalState.config = AppPreferences.load(this)
        refreshTitle()
        refreshDashboard()
        handler.post(ticker)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(ticker)
    }

    override fun onDestroy() {
        super.onDestroy()
        try { SoundManager.release() } catch (_: Exception) {}
        try {
            val cfg = GlobalState.config
            AuditLogger.log(cfg.userId, cfg.userName, "APP_STOPPED")
        } catch (_: Exception) {}
    }

    /**
     * Returning true consumes the key, and unmapped keys fall through to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_F1, KeyEvent.KEYCODE_ESCAPE -> { confirmExit(); true }
        KeyEvent.KEYCODE_F4 -> { goSettings(); true }
        KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_ENTER -> { goStockTake(); true }
        else -> super.onKeyDown(keyCode, event)
    }

    private fun confirmExit() {
        try { SoundManager.playNg() } catch (_: Exception) {}
        AlertDialog.Builder(this, R.style.Theme_EndPointLite_Dialog)
            .setTitle("Exit Acme Inventory Lite")
            .setMessage("Do you want to exit the application?")
            .setPositiveButton("Yes") { _, _ -> finish() }
            .setNegativeButton("No", null).show()
    }

    private fun goSettings() {
        try { SoundManager.playNg() } catch (_: Exception) {}
        startActivity(Intent(this, PasswordActivity::class.java).apply { putExtra("target", "settings") })
    }

    private fun goStockTake() {
        startActivity(Intent(this, StockTakeActivity::class.java))
    }

    /**
     * The totals are counted on a worker thread and posted back with runOnUiThread. In each file,
     * lines are skipped until one whose trimmed text starts with "Barcode" in quotes. After it,
     * each non-blank line adds one line and its third comma field, with quotes stripped, to the
     * units. For example, "A1","Box","5" adds 1 line and 5 units, and a missing or non-numeric
     * field adds 0. Any exception drops the whole refresh, leaving the previous values shown.
     */
    private fun refreshDashboard() {
        Thread {
            try {
                val files = FileHelper.listDataFiles(this)
                var totalLines = 0; var totalUnits = 0
                files.forEach { f ->
                    var headerFound = false
                    f.readLines().forEach { line ->
                        val t = line.trim()
                        if (t.startsWith("\"Barcode\"")) { headerFound = true; return@forEach }
                        if (headerFound && line.isNotBlank()) {
                            val parts = line.split(",")
                            totalLines++
                            totalUnits += (parts.getOrElse(2) { "0" }.trim().trim('"').toIntOrNull() ?: 0)
                        }
                    }
                }
                runOnUiThread {
                    tvDashLines?.text = totalLines.toString()
                    tvDashUnits?.text = totalUnits.toString()
                    tvDashFiles?.text = files.size.toString()
                }
            } catch (_: Exception) {}
        }.start()
    }

    private fun refreshTitle() {
        val cfg = GlobalState.config
        tvTitle?.text = "Acme Inventory Lite"

        // With both values set this gives name + "  ·  ID: 7". With only an ID it starts with the
        // separator, and with neither it is blank, so the hint text below is shown.
        val parts = buildString {
            if (!cfg.userName.isNullOrBlank()) append(cfg.userName)
            if (!cfg.userId.isNullOrBlank())   append("  ·  ID: ${cfg.userId}")
        }
        tvUserStrip?.text = parts.ifBlank { "Tap Config to set User Name / ID" }
    }

    private fun updateClock() {
        // Locale.US keeps month names and the AM/PM marker in English whatever the device language
        // is.
        tvDate?.text = SimpleDateFormat("dd MMM yyyy  hh:mm a", Locale.US).format(Date())
    }

    private fun updateBattery() {
        try {
            // Returns without changing the icon when the service is not a BatteryManager.
            val bm    = getSystemService(BATTERY_SERVICE) as? BatteryManager ?: return
            val level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            // The capacity is a percentage, and each bound is exclusive. For example, 80 shows
            // batt4, 51 shows batt3, 21 shows batt2, and 20 or less shows batt1.
            imgBatt?.setImageResource(when {
                level > 75 -> R.drawable.batt4
                level > 50 -> R.drawable.batt3
                level > 20 -> R.drawable.batt2
                else       -> R.drawable.batt1
            })
        } catch (_: Exception) {}
    }

    private fun wireButtons() {
        // wire looks a view up by id and attaches the action as its click listener.
        fun wire(id: Int, action: () -> Unit) =
            findViewById<View>(id)?.setOnClickListener { action() }

        wire(R.id.btnStockTake) { goStockTake() }
        wire(R.id.btnScanMode)  { startActivity(Intent(this, ScanModeActivity::class.java)) }
        wire(R.id.btnF1Exit)    { confirmExit() }
        wire(R.id.btnF4Config)  { goSettings() }
    }
}
