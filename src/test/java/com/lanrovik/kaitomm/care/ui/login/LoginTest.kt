/*
 * Walks a new patient through sign-in. With no stored token the launch opens the login, where a
 * too-short number is refused and a valid one leads to the OTP screen. There, a wrong code shows a
 * single error dialog, and a code asked for again after the countdown signs her in and leads to
 * the profile. The stub server issues and records the codes, and pushTokensSaved counts push-token
 * service starts so that the test can wait for this sign-in's registration.
 */
package com.lanrovik.kaitomm.care.ui.login

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.lanrovik.kaitomm.care.MainActivity
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.dialogShowing
import com.lanrovik.kaitomm.care.nextScreen
import com.lanrovik.kaitomm.care.startServers
import com.lanrovik.kaitomm.care.ui.info.InfoActivity
import com.lanrovik.kaitomm.care.ui.texts
import com.lanrovik.kaitomm.care.nextIntent
import com.lanrovik.kaitomm.care.waitFor
import `in`.aabhasjindal.otptextview.OtpTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val phone = "0855555555"

    /**
     * Counts every service start with the push-token action, so a count above an earlier one shows
     * that a new registration was started.
     */
    private fun pushTokensSaved() =
        shadowOf(RuntimeEnvironment.getApplication()).allStartedServices.count { it.action == "action.CHAT_SAVE_PUSH_TOKEN" }

    @Test
    fun patientSignsInWithHerPhoneAndTheCodeSentToIt() {
        val server = startServers()
        // Removing the stored token makes the launch go to the login screen.
        KaitommTokenRepository.removeToken()
        val login = Robolectric.buildActivity(MainActivity::class.java).setup().get().nextScreen<LoginActivity>()
        val phoneField = login.findViewById<EditText>(R.id.input_phone_number)
        // Six digits are too short for a phone number and give the phone error.
        phoneField.setText("085555")
        login.findViewById<View>(R.id.login_btn_next).performClick()
        assertEquals(login.getString(R.string.error_phone_number), phoneField.error)
        phoneField.setText(phone)
        login.findViewById<View>(R.id.login_btn_next).performClick()

        // The code screen asks for a code and counts down to when a new one may be asked for.
        val otp = login.nextScreen<VerityOtpActivity>()
        val codeField = otp.findViewById<OtpTextView>(R.id.otp_view).getChildAt(0) as EditText
        val countdown = otp.findViewById<TextView>(R.id.text_countdown)
        // The countdown is read only after the stub has issued the code.
        waitFor { server.code(phone) != null }
        // The countdown reads 299 before any time has passed, and submit stays disabled until a
        // code is typed.
        assertEquals("299 วินาที", countdown.text.toString())
        assertFalse(otp.findViewById<View>(R.id.login_btn_submit).isEnabled)
        assertTrue(texts(otp.window.decorView).contains("Type the code sent to your phone"))

        // Left before the code is typed, the next launch goes back to the login.
        Robolectric.buildActivity(MainActivity::class.java).setup().get().nextIntent<LoginActivity>()

        // A wrong code: its error, and no loading left behind.
        val code = server.code(phone)!!
        // The wrong code is any six digits that differ from the real one: 111111 when the real
        // code is 000000, and 000000 otherwise.
        codeField.setText(if (code == "000000") "111111" else "000000")
        otp.findViewById<View>(R.id.login_btn_submit).performClick()
        val error = dialogShowing(otp.getString(R.string.error_wrong_otp_message)) as MaterialDialog
        // Exactly one dialog is showing, so the loading dialog is gone once the error appears.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
        error.getActionButton(WhichButton.POSITIVE).performClick()

        // When the countdown ends, a tap asks for a new code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300))
        countdown.performClick()
        waitFor { server.code(phone) != code }
        codeField.setText(server.code(phone))
        // The count is taken before submitting, so the wait below sees the registration from this
        // sign-in.
        val savedBefore = pushTokensSaved()
        otp.findViewById<View>(R.id.login_btn_submit).performClick()

        // A new user goes on to her profile.
        assertEquals(phone, otp.nextIntent<InfoActivity>().getStringExtra("phoneNumber"))
        // The stub marks the user verified once the right code is given.
        assertEquals(true, server.users[phone]!!["verify"].asBoolean)
        // Her sign-in's push registration is answered within the test, not during the next one.
        waitFor { pushTokensSaved() > savedBefore }
    }
}
