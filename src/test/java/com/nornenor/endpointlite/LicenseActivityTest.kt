/*
 * Exercises the licence screen as the gate shown while the app has no licence. It covers the
 * unlicensed status texts and device id, copying that id to the clipboard, the key field's live
 * formatting, and the refusal of short and wrong keys. It also covers the mail request chooser and
 * the back key. Each test opens a fresh activity through open, and activate types a key and
 * presses the activate button. Results are read from views, toasts, dialogs and started intents.
 */
package com.nornenor.endpointlite

import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.nornenor.endpointlite.license.LicenseActivity
import com.nornenor.endpointlite.license.LicenseManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The licence screen, started directly as the unlicensed app's gate. */
@RunWith(RobolectricTestRunner::class)
class LicenseActivityTest {
    private fun open(intent: Intent? = null) = Robolectric.buildActivity(LicenseActivity::class.java, intent).setup().get()
    private fun LicenseActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Reads the text of the first item of the clipboard's primary clip; the !! makes the test fail
     * if nothing was copied.
     */
    private fun LicenseActivity.clip() = getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
    private fun LicenseActivity.activate(key: String) {
        findViewById<EditText>(R.id.etLicenseKey).setText(key)
        findViewById<View>(R.id.btnActivate).performClick()
    }

    @Test
    fun showsUnlicensedStatusAndCopiesTheDeviceIdByButtonAndLongPress() {
        val a = open()
        assertEquals(a.getString(R.string.lic_status_unlicensed), a.text(R.id.tvStatusTitle))
        assertEquals(a.getString(R.string.lic_status_detail_unlicensed), a.text(R.id.tvStatusDetail))
        assertEquals(a.getString(R.string.lic_status_sub_unlicensed), a.text(R.id.tvStatusSub))
        val id = LicenseManager.getDeviceId(a)
        assertEquals(id, a.text(R.id.tvDeviceId))

        a.findViewById<View>(R.id.btnCopy).performClick()
        assertEquals(id, a.clip())
        assertEquals(a.getString(R.string.toast_device_id_copied), ShadowToast.getTextOfLatestToast())

        // The clipboard is overwritten first, so the check below passes only if the long press
        // copies the id again. performLongClick returning true shows the long press was handled.
        a.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("x", "other"))
        assertTrue(a.findViewById<View>(R.id.tvDeviceId).performLongClick())
        assertEquals(id, a.clip())
    }

    @Test
    fun keyFieldFormatsTypedTextToGroupsOfFourHexDigits() {
        val field = open().findViewById<EditText>(R.id.etLicenseKey)
        // Each typed text is expected to be upper-cased, with an o read as 0 as in the first case.
        // Everything that is not a hex digit is dropped, the rest is grouped in fours with dashes,
        // and it is cut at 16 digits. So the 20 digits of the last case keep only
        // 0123-4567-89AB-CDEF.
        mapOf(
            "abcdef01o" to "ABCD-EF01-0",
            "AB-CD--EF" to "ABCD-EF",
            "12 g.z;x4" to "124",
            "0123456789abcdef9999" to "0123-4567-89AB-CDEF",
        ).forEach { (typed, shown) ->
            field.setText(typed)
            assertEquals(typed, shown, field.text.toString())
        }
        // Appending one character to text that is already formatted must reformat too, giving
        // ABCD-E.
        field.setText("ABCD")
        field.append("e")
        assertEquals("ABCD-E", field.text.toString())
    }

    @Test
    fun shortKeyAndWrongFullKeyShowTheirErrorsAndTheAppStaysUnlicensed() {
        val a = open()
        // This key has only 15 hex digits, so it is refused before any dialog appears: the
        // short-key error is visible and no dialog was created.
        a.activate("ABCD-1234-ABCD-123")
        assertEquals(a.getString(R.string.lic_key_error_short), a.text(R.id.tvKeyError))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvKeyError).visibility)
        assertNull(ShadowDialog.getLatestDialog())

        // A full 16-digit key opens a dialog. Pressing its positive button and idling the looper
        // lets the check finish. The key is then rejected, the status stays unlicensed and no
        // other screen starts.
        a.activate("0000-0000-0000-0000")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(a.getString(R.string.lic_key_error_rejected), a.text(R.id.tvKeyError))
        assertEquals(a.getString(R.string.lic_status_unlicensed), a.text(R.id.tvStatusTitle))
        assertEquals(LicenseManager.Status.UNLICENSED, LicenseManager.checkStatus(a))
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun emailRequestOpensAMailChooserWithTheDeviceId() {
        val a = open()
        a.findViewById<View>(R.id.btnEmailRequest).performClick()
        // The mail intent is wrapped in a chooser, so it is taken back out of EXTRA_INTENT, and
        // its body must carry the device id.
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:licensing@acme.example", mail.data.toString())
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Device ID: ${LicenseManager.getDeviceId(a)}"))
    }

    @Test
    fun backIsRefusedWhileUnlicensedButAllowedFromSettings() {
        // Back is sent as a down and up pair, as a real key press would be.
        fun LicenseActivity.back() = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)
            .forEach { dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        val gate = open()
        // Without the from_settings extra, back is refused with a toast and the screen stays; with
        // that extra, the same key finishes it.
        gate.back()
        assertFalse(gate.isFinishing)
        assertEquals("A valid license key is required to use this app.", ShadowToast.getTextOfLatestToast())
        val fromSettings = open(Intent().putExtra("from_settings", true))
        fromSettings.back()
        assertTrue(fromSettings.isFinishing)
    }
}
