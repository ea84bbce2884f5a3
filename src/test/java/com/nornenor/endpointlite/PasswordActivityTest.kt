/*
 * Tests the password gate opened with target settings, as the main menu opens it. Before each
 * test, GlobalState.config gets a user password and an admin password. enter types into the field
 * and presses OK. openedSettings checks that the settings screen was started and that the gate is
 * finishing.
 */
package com.nornenor.endpointlite

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.nornenor.endpointlite.activities.PasswordActivity
import com.nornenor.endpointlite.activities.SettingsActivity
import com.nornenor.endpointlite.common.GlobalState
import com.nornenor.endpointlite.model.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The password gate in front of settings, opened as the main menu's F4 opens it. */
@RunWith(RobolectricTestRunner::class)
class PasswordActivityTest {
    @Before fun passwords() { GlobalState.config = AppSettings(password = "1234", adminPassword = "Adm1n") }

    private fun open() = Robolectric.buildActivity(PasswordActivity::class.java,
        Intent().putExtra("target", "settings")).setup().get()
    private fun PasswordActivity.enter(password: String) {
        findViewById<EditText>(R.id.etPassword).setText(password)
        findViewById<View>(R.id.btnOk).performClick()
    }
    private fun PasswordActivity.openedSettings() {
        assertEquals(SettingsActivity::class.java.name, shadowOf(this).nextStartedActivity.component!!.className)
        assertTrue(isFinishing)
    }

    @Test
    fun userPasswordOpensSettings() {
        open().apply { enter("1234") }.openedSettings()
    }

    @Test
    fun onlyAnExactUserOrAdminPasswordPasses() {
        val gate = open()
        // Reversed, space-padded, wrong-case and joined inputs must all fail. Each one shows the
        // incorrect toast, clears the field, leaves the gate open and starts nothing. The toast is
        // reset so the next round cannot pass on a stale toast.
        listOf("4321", " 1234", "1234 ", "adm1n", "1234Adm1n").forEach {
            gate.enter(it)
            assertEquals(it, "Incorrect password", ShadowToast.getTextOfLatestToast())
            assertEquals(it, "", gate.findViewById<EditText>(R.id.etPassword).text.toString())
            assertFalse(it, gate.isFinishing)
            assertNull(it, shadowOf(gate).nextStartedActivity)
            ShadowToast.reset()
        }
        // The same gate still accepts the exact admin password after five failed tries.
        gate.enter("Adm1n")
        gate.openedSettings()
    }

    @Test
    fun cancelClosesWithoutOpeningSettings() {
        val gate = open()
        // Cancel finishes the gate without starting any screen.
        gate.findViewById<View>(R.id.btnCancel).performClick()
        assertTrue(gate.isFinishing)
        assertNull(shadowOf(gate).nextStartedActivity)
    }
}
