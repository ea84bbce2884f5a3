/*
 * Checks the settings screen against stored preferences under Robolectric. Each test writes
 * settings with AppPreferences, loads them into GlobalState.config the way the launch path does,
 * and only then builds the activity, because the screen fills its widgets from that shared config.
 * The fields list and AppSettings.texts() run in the same order, so zipping them pairs each
 * EditText with the value it shows and saves. Saving is checked by loading the preferences back
 * and comparing one whole AppSettings value. That single comparison covers trimming, defaults for
 * blank input, and the spinner and switch mappings together.
 */
package com.nornenor.endpointlite

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import com.nornenor.endpointlite.activities.SettingsActivity
import com.nornenor.endpointlite.common.AppPreferences
import com.nornenor.endpointlite.common.GlobalState
import com.nornenor.endpointlite.license.LicenseActivity
import com.nornenor.endpointlite.model.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The settings screen, and the settings defaults of a fresh install it rests on. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * Must match texts() below item for item. If only one list is reordered, the test compares the
     * wrong fields and still compiles.
     */
    private val fields = listOf(
        R.id.etTerminalNo, R.id.etUserName, R.id.etUserId, R.id.etFunctionName, R.id.etSessionTitle,
        R.id.etPassword, R.id.etAdminPassword, R.id.etLicenseKey, R.id.etLicenceApiUrl, R.id.etShareEmail,
        R.id.etFtpHost, R.id.etFtpPort, R.id.etFtpUser, R.id.etFtpPassword, R.id.etFtpPath, R.id.etApiUrl,
        R.id.etApiKey, R.id.etSmbPath, R.id.etSmbUsername, R.id.etSmbPassword, R.id.etBluetoothDevice,
    )
    /**
     * Ordered by Share Method spinner position: a position i above zero shows panels[i - 1], and
     * position 0 shows none.
     */
    private val panels = listOf(R.id.panelSmb, R.id.panelEmail, R.id.panelFtp, R.id.panelApi, R.id.panelBluetooth)

    private fun AppSettings.texts() = listOf(
        terminalNumber, userName, userId, countFunctionName, sessionTitle, password, adminPassword, licenseKey,
        licenseApiUrl, shareEmail, ftpHost, ftpPort, ftpUser, ftpPassword, ftpPath, apiBaseUrl, apiKey, smbPath,
        smbUsername, smbPassword, bluetoothDevice,
    )

    /** Stores [s] and loads it as the splash and main menu do, then opens the screen. */
    private fun open(s: AppSettings? = null): SettingsActivity {
        // With null nothing is written, so the screen sees a fresh install's defaults.
        s?.let { AppPreferences.INSTANCE.save(ctx, it) }
        GlobalState.config = AppPreferences.load(ctx)
        return Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    private fun SettingsActivity.text(id: Int) = findViewById<EditText>(id).text.toString()
    private fun SettingsActivity.spinner(id: Int) = findViewById<Spinner>(id)
    private fun SettingsActivity.checked(id: Int) = findViewById<Switch>(id).isChecked
    private fun SettingsActivity.visiblePanels() = panels.filter { findViewById<View>(it).visibility == View.VISIBLE }

    @Test
    fun showsStoredSettingsAndSaveTrimsAppliesDefaultsAndPersists() {
        val stored = AppSettings(
            "T9", "Ann", "U7", "Recount", "Aisle 4", "f1", "f2", "BARCODE_QTY_LOCATION", true, "p1", "p2",
            "KEY-A", "http://127.0.0.1/lic", "FTP", "a@b.c", "127.0.0.1", "2121", "fu", "fp", "/in",
            "http://127.0.0.1/api", "k", "\\\\127.0.0.1\\s", "su", "sp", "PC-9", false,
        )
        val a = open(stored)
        assertEquals(stored.texts(), fields.map { a.text(it) })
        // Position 3 is the stored BARCODE_QTY_LOCATION mode. On the share spinner, position 3 is
        // FTP, which is why only the FTP panel shows.
        assertEquals(3, a.spinner(R.id.spinnerScanMode).selectedItemPosition)
        assertEquals(3, a.spinner(R.id.spinnerShareMethod).selectedItemPosition)
        assertEquals(listOf(true, false), listOf(a.checked(R.id.swRecordLocation), a.checked(R.id.swSplashScreen)))
        assertEquals(listOf(R.id.panelFtp), a.visiblePanels())

        // Blank entries test the defaults. Terminal " " saves as T001, function "" as Stock Take,
        // password "" as 1234, admin password " " as 9999 and FTP port "" as 21, and an empty
        // licence API URL goes back to its default.
        val typed = listOf(
            " ", " Bob ", " U8 ", "", " Title ", "", " ", " K2 ", "", " m@x.y ", " h ", "", " u ", " p w ",
            " /p ", " http://127.0.0.1/a ", " k2 ", " s ", " su2 ", " sp2 ", " PC-1 ",
        )
        fields.zip(typed).forEach { (id, t) -> a.findViewById<EditText>(id).setText(t) }
        a.spinner(R.id.spinnerScanMode).setSelection(1)
        a.spinner(R.id.spinnerShareMethod).setSelection(5)
        a.findViewById<Switch>(R.id.swRecordLocation).toggle()
        a.findViewById<Switch>(R.id.swSplashScreen).toggle()
        a.findViewById<View>(R.id.btnSave).performClick()

        assertTrue(a.isFinishing)
        // Text fields are trimmed except the FTP and SMB passwords, which keep their spaces (" p w
        // ", " sp2 "). Scan position 1 saves BARCODE_CONFIRM, share position 5 saves BLUETOOTH,
        // and both switches flip.
        assertEquals(
            AppSettings(
                "T001", "Bob", "U8", "Stock Take", "Title", "f1", "f2", "BARCODE_CONFIRM", false, "1234", "9999",
                "K2", "https://licensing.example/api/license", "BLUETOOTH", "m@x.y", "h", "21", "u", " p w ",
                "/p", "http://127.0.0.1/a", "k2", "s", "su2", " sp2 ", "PC-1", true,
            ),
            AppPreferences.load(ctx),
        )
    }

    @Test
    fun freshInstallShowsDefaultsAndSharePanelsFollowTheSpinner() {
        val a = open()
        assertEquals(listOf("T001", "Stock Take", "1234", "9999", "21"),
            listOf(R.id.etTerminalNo, R.id.etFunctionName, R.id.etPassword, R.id.etAdminPassword, R.id.etFtpPort).map { a.text(it) })
        assertEquals(0, a.spinner(R.id.spinnerScanMode).selectedItemPosition)
        assertEquals(listOf(false, true), listOf(a.checked(R.id.swRecordLocation), a.checked(R.id.swSplashScreen)))
        assertEquals(0, a.spinner(R.id.spinnerShareMethod).selectedItemPosition)
        assertEquals(emptyList<Int>(), a.visiblePanels())
        // Ends on 0 so the return to no panels is checked after a panel has been shown.
        for (i in listOf(1, 2, 3, 4, 5, 0)) {
            a.spinner(R.id.spinnerShareMethod).setSelection(i)
            // A spinner selection reaches its listener through the main looper, so the panels
            // change only after idling.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(if (i == 0) emptyList() else listOf(panels[i - 1]), a.visiblePanels())
        }
    }

    @Test
    fun licenceButtonOpensLicenceScreenFromSettingsAndCancelKeepsStoredValues() {
        val a = open(AppSettings(userName = "Ann"))
        a.findViewById<View>(R.id.btnOpenLicence).performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(LicenseActivity::class.java.name, next.component!!.className)
        // The licence screen is told it was opened from settings through the from_settings extra
        // set to true.
        assertTrue(next.getBooleanExtra("from_settings", false))

        a.findViewById<EditText>(R.id.etUserName).setText("Zed")
        a.findViewById<View>(R.id.btnCancel).performClick()
        assertTrue(a.isFinishing)
        // Cancel writes nothing and leaves GlobalState.config as it was, so the typed name is lost
        // in both places.
        assertEquals("Ann", AppPreferences.load(ctx).userName)
        assertEquals("Ann", GlobalState.config.userName)
    }
}
