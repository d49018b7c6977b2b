/*
 * Launches `MainActivity` under a chosen build serial and checks where it leads. A serial the
 * backend knows goes to the home screen. A serial registered with a patient opens that patient's
 * info, and an unknown serial goes to the idle screen, which shows the serial. Denying the
 * phone-state permission also ends at the idle screen, since the serial cannot be read.
 */
package com.lanrovik.kaitomm.care.kiosk

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.widget.TextView
import com.karumi.dexter.DexterActivity
import com.lanrovik.kaitomm.care.BuildConfig
import com.lanrovik.kaitomm.care.MainActivity
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.nextIntent
import com.lanrovik.kaitomm.care.nextScreen
import com.lanrovik.kaitomm.care.startServers
import com.lanrovik.kaitomm.care.ui.home.HomeActivity
import com.lanrovik.kaitomm.care.ui.home.patient
import com.lanrovik.kaitomm.care.ui.info.InfoActivity
import com.lanrovik.kaitomm.care.ui.kiosk.KioskIdleActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/**
 * The kiosk flavor (mvn -Dflavor=kiosk): the device's serial number finds its user.
 */
@RunWith(RobolectricTestRunner::class)
class KioskTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * The launch screen on a kiosk with this serial.
     */
    private fun launch(serial: String): MainActivity {
        // Set before the activity is built, because the launch reads the serial during setup.
        ShadowBuild.setSerial(serial)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun theSerialFindsItsUserOrTheKioskWaits() {
        val server = startServers()
        // Granted up front, so the launch reads the serial without showing a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // KIOSK-0001 goes to the home screen, unlike the unregistered KIOSK-0003 below.
        launch("KIOSK-0001").nextIntent<HomeActivity>()

        server.patient("0833333333")
        // The kiosk key is the serial plus "/" plus the application id, so the same serial under
        // another application id would not match.
        server.kiosks["KIOSK-0002/${BuildConfig.APPLICATION_ID}"] = "0833333333"
        assertEquals("0833333333", launch("KIOSK-0002").nextIntent<InfoActivity>().getStringExtra("phoneNumber"))

        val idle = launch("KIOSK-0003").nextScreen<KioskIdleActivity>()
        // The idle screen shows the serial it was launched with, so the kiosk can be identified.
        assertEquals("KIOSK-0003", idle.findViewById<TextView>(R.id.text_serial).text.toString())
    }

    @Test
    fun deniedThePhoneStateTheKioskWaits() {
        startServers()
        val main = launch("KIOSK-0001")
        // Without the permission granted, the launch first shows Dexter's request screen.
        val prompt = main.nextScreen<DexterActivity>()
        // Answers the prompt with a denial for the one permission.
        prompt.onRequestPermissionsResult(0, arrayOf(Manifest.permission.READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_DENIED))
        main.nextIntent<KioskIdleActivity>()
    }
}
