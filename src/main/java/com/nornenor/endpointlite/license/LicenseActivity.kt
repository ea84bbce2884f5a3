/*
 * Shows the device's license state and lets the user activate a key, request one by email, or copy
 * identifying details. onCreate reads the launch extra, fetches the device ID, binds the views,
 * then wires the key formatter, the status display and the buttons. A typed key is normalised by a
 * text watcher, confirmed in a dialog, and passed to LicenseManager; success refreshes the status
 * and moves on through goToMain. The fromSettings flag is the shared state that decides whether
 * leaving returns to the caller or opens MainActivity, and whether Back is allowed without a
 * usable license.
 */
package com.nornenor.endpointlite.license

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.nornenor.endpointlite.R
import com.nornenor.endpointlite.activities.MainActivity

class LicenseActivity : AppCompatActivity() {

    // ── Config ────────────────────────────────────────────────────────────────
    private val CONTACT_EMAIL  = "licensing@acme.example"

    // ── State ─────────────────────────────────────────────────────────────────
    private var fromSettings = false
    /**
     * Assigned once in onCreate and read by the device ID label, the copy button and the email
     * body, so it must be set before setupButtons runs.
     */
    private lateinit var deviceId: String

    // ── Views ─────────────────────────────────────────────────────────────────
    private lateinit var tvStatusTitle:  TextView
    private lateinit var tvStatusDetail: TextView
    private lateinit var tvStatusSub:    TextView
    private lateinit var tvAppName:      TextView
    private lateinit var tvAppVersion:   TextView
    private lateinit var tvDeviceId:     TextView
    private lateinit var tvKeyError:     TextView
    private lateinit var etLicenseKey:   EditText
    private lateinit var btnCopy:        Button
    private lateinit var btnActivate:    Button
    private lateinit var btnEmailRequest: Button

    /**
     * Views are bound before refreshStatus and setupButtons because both use lateinit fields, and
     * reading one before assignment throws UninitializedPropertyAccessException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_license)

        // Defaults to false when the extra is missing, which makes this screen behave as an entry
        // gate rather than a settings page.
        fromSettings = intent.getBooleanExtra("from_settings", false)
        deviceId     = LicenseManager.getDeviceId(this)

        tvStatusTitle   = findViewById(R.id.tvStatusTitle)
        tvStatusDetail  = findViewById(R.id.tvStatusDetail)
        tvStatusSub     = findViewById(R.id.tvStatusSub)
        tvAppName       = findViewById(R.id.tvAppName)
        tvAppVersion    = findViewById(R.id.tvAppVersion)
        tvDeviceId      = findViewById(R.id.tvDeviceId)
        tvKeyError      = findViewById(R.id.tvKeyError)
        etLicenseKey    = findViewById(R.id.etLicenseKey)
        btnCopy         = findViewById(R.id.btnCopy)
        btnActivate     = findViewById(R.id.btnActivate)
        btnEmailRequest = findViewById(R.id.btnEmailRequest)

        val btnContinueTrial = findViewById<Button>(R.id.btnContinueTrial)
        // The safe call tolerates a layout without this button; where it exists, it is hidden in
        // every case.
        btnContinueTrial?.visibility = View.GONE

        tvAppName.text    = getString(R.string.app_display_name)
        tvAppVersion.text = "v01"
        tvDeviceId.text   = deviceId

        attachCopyOnLongPress(tvAppName,    "App name")
        attachCopyOnLongPress(tvAppVersion, "Version")
        attachCopyOnLongPress(tvDeviceId,   "Device ID")

        setupKeyFormatter()
        refreshStatus()
        setupButtons()
    }

    // ── Status refresh ────────────────────────────────────────────────────────
    private fun refreshStatus() {
        // Each listed status sets the title, its colour, the detail and the sub text together; the
        // else branch changes nothing, so any other status keeps whatever the views already show.
        when (LicenseManager.checkStatus(this)) {
            LicenseManager.Status.UNLICENSED -> {
                tvStatusTitle.text = getString(R.string.lic_status_unlicensed)
                tvStatusTitle.setTextColor(getColor(R.color.license_expired_text))
                tvStatusDetail.text = getString(R.string.lic_status_detail_unlicensed)
                tvStatusSub.text    = getString(R.string.lic_status_sub_unlicensed)
            }
            LicenseManager.Status.ACTIVE -> {
                tvStatusTitle.text = getString(R.string.lic_status_active)
                tvStatusTitle.setTextColor(getColor(R.color.license_active_text))
                tvStatusDetail.text = LicenseManager.expiryDescription(this)
                tvStatusSub.text    = getString(R.string.lic_status_sub_active)
            }
            LicenseManager.Status.EXPIRING_SOON -> {
                tvStatusTitle.text = getString(R.string.lic_status_expiring)
                tvStatusTitle.setTextColor(getColor(R.color.license_trial_text))
                // The day count from daysUntilExpiry is passed as the format argument of the
                // detail string.
                tvStatusDetail.text = getString(R.string.lic_status_detail_expiring,
                    LicenseManager.daysUntilExpiry(this))
                tvStatusSub.text    = getString(R.string.lic_status_sub_expiring)
            }
            LicenseManager.Status.EXPIRED -> {
                tvStatusTitle.text = getString(R.string.lic_status_expired_title)
                tvStatusTitle.setTextColor(getColor(R.color.license_expired_text))
                tvStatusDetail.text = getString(R.string.lic_status_detail_expired)
                tvStatusSub.text    = getString(R.string.lic_status_sub_expired)
            }
            else -> {}
        }
    }

    // ── Activation ────────────────────────────────────────────────────────────
    private fun attemptActivation() {
        val key = etLicenseKey.text.toString().trim()
        // 19 is the length the formatter produces for a full key: 16 hex characters plus 3 dashes,
        // as in ABCD-0123-4567-89EF. Because input is capped at 16 characters, only a complete key
        // passes this check.
        if (key.length < 19) {
            tvKeyError.text = getString(R.string.lic_key_error_short)
            tvKeyError.visibility = View.VISIBLE
            return
        }
        // Activation runs only from the positive button; cancelling closes the dialog and leaves
        // the typed key in place.
        AlertDialog.Builder(this, R.style.Theme_EndPointLite_Dialog)
            .setTitle(R.string.lic_dialog_activate_title)
            .setMessage(getString(R.string.lic_dialog_activate_msg, key))
            .setPositiveButton(R.string.lic_dialog_activate_btn) { _, _ -> doActivation(key) }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }

    private fun doActivation(key: String) {
        // On success the error is hidden and the field cleared. Clearing also runs the formatter
        // with empty text. The status views are refreshed, and a non-cancelable dialog means the
        // only way out is Continue, which calls goToMain. On failure the rejection message is
        // shown and the key stays for editing.
        val success = LicenseManager.activateLicense(this, key)
        if (success) {
            tvKeyError.visibility = View.GONE
            etLicenseKey.setText("")
            refreshStatus()
            AlertDialog.Builder(this, R.style.Theme_EndPointLite_Dialog)
                .setTitle(R.string.lic_dialog_activated_title)
                .setMessage(LicenseManager.expiryDescription(this))
                .setPositiveButton(R.string.lic_dialog_continue) { _, _ -> goToMain() }
                .setCancelable(false)
                .show()
        } else {
            tvKeyError.text = getString(R.string.lic_key_error_rejected)
            tvKeyError.visibility = View.VISIBLE
        }
    }

    /**
     * From settings, finishing returns to the screen that opened this one; otherwise MainActivity
     * is started first and this screen is finished, so Back from main does not come back here.
     */
    fun goToMain() {
        if (fromSettings) {
            finish()
        } else {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    // ── Email request ─────────────────────────────────────────────────────────
    private fun sendEmail() {
        val body = "Hi Acme Support,\n\nI would like to request a license key for Acme Scanner.\n\n" +
                   "Device ID: $deviceId\n\nPlease advise available license options.\n\nThank you."
        // ACTION_SENDTO with a mailto: URI limits the targets to apps that handle email addresses;
        // subject and body travel as extras.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$CONTACT_EMAIL"))
            .putExtra(Intent.EXTRA_SUBJECT, "License Key Request — Acme Scanner")
            .putExtra(Intent.EXTRA_TEXT, body)
        // If starting the chooser throws, the same request body is put on the clipboard and a
        // toast tells the user, so the device ID can still be sent by hand.
        try {
            startActivity(Intent.createChooser(intent, "Send email"))
        } catch (e: Exception) {
            // No mail client: leave the request text on the clipboard instead
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("License Request", body))
            Toast.makeText(this, R.string.toast_no_mail, Toast.LENGTH_LONG).show()
        }
    }

    // ── Buttons setup ─────────────────────────────────────────────────────────
    private fun setupButtons() {
        btnCopy.setOnClickListener {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copies the stored device ID, not the label text; long-pressing the label copies the
            // same value.
            cm.setPrimaryClip(ClipData.newPlainText("Device ID", deviceId))
            Toast.makeText(this, R.string.toast_device_id_copied, Toast.LENGTH_SHORT).show()
        }
        btnActivate.setOnClickListener    { attemptActivation() }
        btnEmailRequest.setOnClickListener { sendEmail() }
    }

    // ── License key auto-formatter ────────────────────────────────────────────
    private fun setupKeyFormatter() {
        etLicenseKey.addTextChangedListener(object : TextWatcher {
            // Replacing the text below fires afterTextChanged again, and this flag makes that
            // nested call return at once instead of looping.
            private var isFormatting = false
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (isFormatting || s == null) return
                isFormatting = true
                // Example: "ab-cd o1 2x" drops its dash and is uppercased to "ABCD O1 2X". O
                // becomes 0, and the filter removes the spaces and X, giving "ABCD012". Other
                // letters past F are discarded, and take(16) caps the length.
                val raw = s.toString()
                    .replace("-", "").uppercase()
                    .replace('O', '0')
                    .filter { it in "0123456789ABCDEF" }
                    .take(16)
                val formatted = StringBuilder()
                raw.forEachIndexed { index, char ->
                    if (index > 0 && index % 4 == 0) formatted.append('-')
                    formatted.append(char)
                }
                // Rewrites the whole field even when nothing changed, so any dashes or characters
                // typed by the user are always replaced by the normalised form.
                s.replace(0, s.length, formatted.toString())
                isFormatting = false
            }
        })
    }

    /**
     * Copies the view's current text under the given label; returning true consumes the long press
     * so no other long-click handling runs.
     */
    private fun attachCopyOnLongPress(view: TextView, label: String) {
        view.setOnLongClickListener {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText(label, view.text))
            Toast.makeText(this, getString(R.string.toast_copied, label), Toast.LENGTH_SHORT).show()
            true
        }
    }

    // Back is blocked without a usable license unless opened from settings
    override fun onBackPressed() {
        // When opened from settings, Back always behaves normally, whatever the license status.
        if (fromSettings) { super.onBackPressed(); return }
        val status = LicenseManager.checkStatus(this)
        // Only UNLICENSED and EXPIRED block Back with a toast; ACTIVE, EXPIRING_SOON and any other
        // status let the activity close.
        if (status == LicenseManager.Status.UNLICENSED || status == LicenseManager.Status.EXPIRED) {
            Toast.makeText(this, "A valid license key is required to use this app.", Toast.LENGTH_LONG).show()
        } else {
            super.onBackPressed()
        }
    }
}
