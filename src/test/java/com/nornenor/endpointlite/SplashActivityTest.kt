/*
 * Drives the launcher activity under Robolectric on a fresh install, where no licence is stored.
 * The splash fills its labels at once but routes only after a delay, so tests advance the main
 * looper's clock to fire the delayed start and then read which activity was launched. Other cases
 * check that leaving during the delay cancels routing and that a recreated splash starts the next
 * screen only once. They also check that turning the splash off routes during onCreate.
 */
package com.nornenor.endpointlite

import android.widget.TextView
import com.nornenor.endpointlite.activities.SplashActivity
import com.nornenor.endpointlite.common.AppPreferences
import com.nornenor.endpointlite.license.LicenseActivity
import com.nornenor.endpointlite.model.AppSettings
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The launcher. Also the README's start command: it prints what the splash shows. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun showsSplashThenRoutesAnUnlicensedAppToTheLicenceScreen() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        fun text(id: Int) = splash.findViewById<TextView>(id).text.toString()
        println("Splash shows: ${text(R.id.tvAppName)} | ${text(R.id.tvAppVersion)} | " +
            "device id ${text(R.id.tvDeviceIdSplash)} | ${text(R.id.tvLicenceStatus)}")
        assertEquals("WMS Endpoint Lite", text(R.id.tvAppName))
        assertEquals(splash.getString(R.string.splash_version_label, "v01"), text(R.id.tvAppVersion))
        // The device id must be four groups of four uppercase hex digits joined by hyphens.
        assertTrue(text(R.id.tvDeviceIdSplash).matches(Regex("[0-9A-F]{4}(-[0-9A-F]{4}){3}")))
        assertEquals(splash.getString(R.string.splash_status_unlicensed), text(R.id.tvLicenceStatus))
        // Before the delay passes, no screen has been started.
        assertNull(shadowOf(splash).nextStartedActivity)

        // Runs tasks posted up to two seconds ahead on the main looper, and the routing is among
        // them.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val next = shadowOf(splash).nextStartedActivity
        println("Then opens: ${next.component!!.shortClassName}")
        assertEquals(LicenseActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun backDuringTheDelayOpensNothingAndRotationOpensTheNextScreenOnce() {
        val started = shadowOf(RuntimeEnvironment.getApplication())
        val left = Robolectric.buildActivity(SplashActivity::class.java).setup()
        left.get().onBackPressedDispatcher.onBackPressed()
        // This first splash is destroyed before its delay ends, so its routing must never fire
        // later.
        left.pause().stop().destroy()
        Robolectric.buildActivity(SplashActivity::class.java).setup().recreate()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        // Reading from the application's shadow collects starts from every activity instance, so
        // the null that follows proves exactly one start in total.
        assertEquals(LicenseActivity::class.java.name, started.nextStartedActivity.component!!.className)
        assertNull(started.nextStartedActivity)
    }

    @Test
    fun splashTurnedOffInSettingsRoutesAtOnce() {
        AppPreferences.INSTANCE.save(RuntimeEnvironment.getApplication(), AppSettings(showSplashScreen = false))
        // Only create() runs and the looper is never advanced, so the routing must happen inside
        // onCreate.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().get()
        assertEquals(LicenseActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
