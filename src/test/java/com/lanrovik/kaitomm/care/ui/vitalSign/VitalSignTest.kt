/*
 * Drives the vital-sign screen under Robolectric against the stub server. setUp opens a patient
 * session, goes from MainActivity to HomeActivity and taps the vital-signs button to reach the
 * screen each test uses. The helpers type into fields and press a button on whichever
 * MaterialDialog shows a given message. The tests check three things: an empty form is refused, a
 * partly filled form is sent only after a second confirmation, and a full set goes out as one
 * record with six numeric readings.
 */
package com.lanrovik.kaitomm.care.ui.vitalSign

import android.view.View
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.lanrovik.kaitomm.care.MainActivity
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.dialogShowing
import com.lanrovik.kaitomm.care.nextScreen
import com.lanrovik.kaitomm.care.startServers
import com.lanrovik.kaitomm.care.ui.home.HomeActivity
import com.lanrovik.kaitomm.care.ui.home.patientSession
import com.lanrovik.kaitomm.care.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.server.StubState

@RunWith(RobolectricTestRunner::class)
class VitalSignTest {
    /**
     * Username the patient session is opened with; the first test compares the sent record's
     * username to it.
     */
    private val me = "0877777777"
    private lateinit var server: StubState
    private lateinit var screen: VitalSignActivity

    @Before
    fun setUp() {
        server = startServers()
        server.patientSession(me, "Malee", "Chaiyo")
        // MainActivity must be set up first, because nextScreen takes the activity it started, so
        // HomeActivity is reached only through it.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get().nextScreen<HomeActivity>()
        home.findViewById<View>(R.id.btn_vital_signs).performClick()
        screen = home.nextScreen()
    }

    private fun type(id: Int, text: String) = screen.findViewById<EditText>(id).setText(text)

    /**
     * The dialog is found by its exact message text, and POSITIVE is pressed unless another button
     * is given.
     */
    private fun press(text: String, button: WhichButton = WhichButton.POSITIVE) =
        (dialogShowing(text) as MaterialDialog).getActionButton(button).performClick()

    @Test
    fun nothingFilledIsRefusedAndPartReadingsAreSentWhenConfirmed() {
        screen.findViewById<View>(R.id.button_save_and_send).performClick()
        press("กรุณากรอกข้อมูลอย่างน้อย 1 ช่อง")

        type(R.id.input_blood_oximeter, "98")
        type(R.id.input_pulse, "80")
        // The temperature gets blank text only, so the form stays partly filled while oximeter and
        // pulse carry values.
        type(R.id.input_temp, " ")
        screen.findViewById<View>(R.id.checkbox_cough).performClick()
        screen.findViewById<View>(R.id.button_save_and_send).performClick()
        // NEGATIVE backs out of the partial form: healthData stays empty, and pressing save again
        // brings the same dialog, confirmed this time.
        press("ท่านกรอกข้อมูลไม่ครบถ้วน", WhichButton.NEGATIVE)
        assertTrue(server.healthData.isEmpty())
        screen.findViewById<View>(R.id.button_save_and_send).performClick()
        press("ท่านกรอกข้อมูลไม่ครบถ้วน")

        // The result dialog uses its own layout, so its button is found by the id positiveBtn
        // rather than through getActionButton.
        dialogShowing("อาการของคุณปกติ").findViewById<View>(R.id.positiveBtn).performClick()
        assertTrue(screen.isFinishing)
        val sent = server.healthData.single()
        assertEquals(me, sent["username"].asString)
        // Readings sit flat in the data object, and a ticked symptom is a boolean under a dotted
        // key such as symptoms.cough.
        assertEquals(98.0, sent["data"].asJsonObject["bloodOximeter"].asDouble, 0.0)
        assertEquals(true, sent["data"].asJsonObject["symptoms.cough"].asBoolean)
    }

    @Test
    fun allReadingsAreSentAtOnceAndAnAbnormalOneWarns() {
        type(R.id.input_blood_oximeter, "88")
        type(R.id.input_pulse, "80")
        type(R.id.input_temp, "36.8")
        type(R.id.input_blood_pressure_sys, "118")
        type(R.id.input_blood_pressure_dia, "76")
        type(R.id.input_RR, "16")
        screen.findViewById<View>(R.id.button_save_and_send).performClick()
        dialogShowing("อาการของคุณผิดปกติ").findViewById<View>(R.id.positiveBtn).performClick()
        // The screen finishes asynchronously here, so waitFor polls instead of asserting at once
        // as the first test does.
        waitFor { screen.isFinishing }
        // Six fields were typed, so six numeric primitives are expected; the isNumber filter
        // leaves out any boolean symptom entries.
        assertEquals(6, server.healthData.single()["data"].asJsonObject.entrySet().count { it.value.isJsonPrimitive && it.value.asJsonPrimitive.isNumber })
    }
}
