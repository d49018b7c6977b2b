/*
 * Drives the nurse sign-in screens end to end against the stub servers. It covers the OTP request,
 * a refused wrong code, the countdown's resend and the right code, then the hospital picker with
 * its name check, terms dialog and saved name. A second test makes the backend unreachable to show
 * the picker's retry snackbar reloading the hospital list.
 */
package com.lanrovik.kaitomm.care.ui

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.nextScreen
import com.lanrovik.kaitomm.care.ui.otp.OtpActivity
import com.lanrovik.kaitomm.care.ui.ward.ListGroupActivity
import com.lanrovik.kaitomm.care.ui.welcome.WelcomeActivity
import com.lanrovik.kaitomm.care.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import com.lanrovik.kaitomm.care.startServers
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NurseLoginTest {
    private val phone = "0812345678"

    @Test
    fun nurseSignsInWithHerPhoneAndPicksHerHospital() {
        val server = startServers()
        // Overlay drawing is granted so the welcome screen goes on to the nurse flow.
        ShadowSettings.setCanDrawOverlays(true)
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        welcome.findViewById<Button>(R.id.NurseText).performClick()

        // The phone number brings a code, as a text message would.
        val otp = welcome.nextScreen<OtpActivity>()
        otp.findViewById<EditText>(R.id.phoneTextView).setText(phone)
        otp.findViewById<View>(R.id.VerifyBut).performClick()
        // Both conditions are needed: the stub has issued a code, and the screen has moved on to
        // code entry.
        waitFor { server.code(phone) != null && otp.findViewById<View>(R.id.et_otp).visibility == View.VISIBLE }

        // A wrong code is refused.
        val code = server.code(phone)!!
        // The wrong code is always different from the real one: if the real one is "000000" the
        // test types "111111", otherwise "000000".
        otp.findViewById<EditText>(R.id.et_otp).setText(if (code == "000000") "111111" else "000000")
        otp.findViewById<View>(R.id.VerifyBut).performClick()
        waitFor { otp.findViewById<View>(R.id.wrongOtpText).visibility == View.VISIBLE }

        // When the countdown ends, a tap asks for a new code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62))
        otp.findViewById<TextView>(R.id.TimeEndText).performClick()
        // The resend is done once the stub holds a code different from the first.
        waitFor { server.code(phone) != code }
        otp.findViewById<EditText>(R.id.et_otp).setText(server.code(phone))
        otp.findViewById<View>(R.id.VerifyBut).performClick()

        // A name not in the backend's list is flagged; the terms open; the hospital is saved.
        val select = otp.nextScreen<SelectHospitalActivity>()
        val hospitalName = select.findViewById<EditText>(R.id.hospitalName)
        // The name check compares against the loaded list, so typing must wait for it.
        waitFor { select.hospitalList != null }
        hospitalName.setText("Nowhere Hospital")
        // The warning shows at once on typing, with no server round trip.
        assertEquals(View.VISIBLE, select.findViewById<View>(R.id.warningText).visibility)
        hospitalName.setText("Kaitomm Hospital")
        assertEquals(View.VISIBLE, select.findViewById<View>(R.id.tick).visibility)
        select.findViewById<View>(R.id.term1).performClick()
        // Any dialog being shown means the terms opened.
        assertNotEquals(null, ShadowDialog.getLatestDialog())
        select.findViewById<EditText>(R.id.firstNameEditText).setText("Nida")
        select.findViewById<EditText>(R.id.lastNameEditText).setText("Somsri")
        select.findViewById<View>(R.id.loginBut1).performClick()

        select.nextScreen<ListGroupActivity>()
        assertEquals("Kaitomm Hospital", server.users[phone]!!["project"].asString)
        // The first and last names are saved joined by one space.
        assertEquals("Nida Somsri", server.users[phone]!!["name"].asString)
    }

    @Test
    fun aHospitalListThatFailedToLoadIsAskedForAgain() {
        val server = startServers()
        // While set, the stub fails the picker's requests, so its list fails to load.
        server.unreachable = true
        val select = Robolectric.buildActivity(SelectHospitalActivity::class.java).setup().get()
        // The snackbar's action button comes from the Material library's ids.
        val retry = com.google.android.material.R.id.snackbar_action
        waitFor { select.findViewById<View>(retry) != null }
        server.unreachable = false
        select.findViewById<View>(retry).performClick()
        waitFor { select.hospitalList != null }
        // One second of looper time lets the snackbar finish dismissing before the test checks it
        // is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(select.findViewById<View>(retry))
        select.findViewById<EditText>(R.id.hospitalName).setText("Kaitomm Hospital")
        // With the list reloaded, the known name is accepted.
        assertEquals(View.VISIBLE, select.findViewById<View>(R.id.tick).visibility)
    }
}
