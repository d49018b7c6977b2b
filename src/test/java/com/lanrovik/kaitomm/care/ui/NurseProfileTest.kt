/*
 * Opens a signed-in nurse's settings and profile. It waits for the QR image, then logs out through
 * the confirm dialog. It checks that the stored username is cleared and that the last service
 * start sent to `SinkSignallingService` is the stop action.
 */
package com.lanrovik.kaitomm.care.ui

import android.view.View
import android.widget.ImageView
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.nextScreen
import com.lanrovik.kaitomm.care.startServers
import com.lanrovik.kaitomm.care.ui.personal.PersonalInformationActivity
import com.lanrovik.kaitomm.care.ui.ward.ListGroupActivity
import com.lanrovik.kaitomm.care.ui.welcome.WelcomeActivity
import com.lanrovik.kaitomm.care.waitFor
import com.lanrovik.kaitomm.care.webrtc.sink.SinkSignallingService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NurseProfileTest {
    @Test
    fun nurseSeesHerQrAndLogsOutToTheWelcomeScreen() {
        val server = startServers()
        // The nurse is signed in so the group list opens directly.
        server.signIn("0811111111", "Nida")
        val list = Robolectric.buildActivity(ListGroupActivity::class.java).setup().get()
        list.findViewById<View>(R.id.gearSetting).performClick()

        val profile = list.nextScreen<PersonalInformationActivity>()
        // The QR image is set asynchronously, so the test waits for a drawable.
        waitFor { profile.findViewById<ImageView>(R.id.QrCode).drawable != null }

        profile.findViewById<View>(R.id.logoutButton).performClick()
        // Logging out asks first; the dialog's confirm button goes ahead.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ConfirmBtn).performClick()
        profile.nextScreen<WelcomeActivity>()
        // After logout the username reads back as an empty string.
        assertEquals("", KaitommTokenRepository.getUsername())
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Drains every recorded service start until none are left, then keeps the last one aimed
        // at `SinkSignallingService`. `last` throws if there is none.
        val stop = generateSequence { app.nextStartedService }.last { it.component!!.className == SinkSignallingService::class.java.name }
        assertEquals("action.STOP_SERVICE", stop.action)
    }
}
