/*
 * Tests the patient profile screen, a two-tab ViewPager where tab 0 holds basic details saved by
 * btn_save and tab 1 holds health details saved by button_save. Each test starts the stub servers
 * and a patient session, then reaches InfoActivity through MainActivity or from the home drawer.
 * The helpers type into and read EditTexts by id, and dismiss the result dialog found by its
 * title. After saving, the tests check what the stub backend stored, or what the token repository
 * holds locally.
 */
package com.lanrovik.kaitomm.care.ui.info

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.android.material.navigation.NavigationView
import com.lanrovik.kaitomm.care.MainActivity
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.dialogShowing
import com.lanrovik.kaitomm.care.nextIntent
import com.lanrovik.kaitomm.care.nextScreen
import com.lanrovik.kaitomm.care.startServers
import com.lanrovik.kaitomm.care.ui.home.HomeActivity
import com.lanrovik.kaitomm.care.ui.home.patientSession
import com.lanrovik.kaitomm.care.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/**
 * The home patient's profile: its basic and health tabs, the first time and from the drawer.
 */
@RunWith(RobolectricTestRunner::class)
class InfoTest {
    private val phone = "0844444444"

    private fun InfoActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun InfoActivity.text(id: Int) = findViewById<EditText>(id).text.toString()

    /**
     * The default is the success dialog's title; a failure is dismissed by passing the error
     * dialog's title.
     */
    private fun saved(title: String = "สำเร็จแล้ว") = (dialogShowing(title) as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()

    @Test
    fun aNewPatientFillsBothTabsThenGoesHome() {
        val server = startServers()
        server.patientSession(phone)
        // With no names stored, the launch goes to the profile screen instead of home.
        val info = Robolectric.buildActivity(MainActivity::class.java).setup().get().nextScreen<InfoActivity>()
        assertEquals(phone, info.text(R.id.input_phone_number))

        // Checked input: a citizen id has 13 digits, and a birth date is needed.
        info.type(R.id.input_first_name, "Malee")
        info.type(R.id.input_last_name, "Chaiyo")
        // Twelve digits fail the citizen id check, and the empty birth date fails as well.
        info.type(R.id.input_citizen_id, "110170012345")
        info.findViewById<View>(R.id.btn_save).performClick()
        assertEquals("this field is required.", info.findViewById<EditText>(R.id.input_citizen_id).error)
        assertEquals("this field is required.", info.findViewById<EditText>(R.id.input_birth_date).error)

        // The birth date comes from the Thai date picker, shown in the Buddhist era with the age.
        info.type(R.id.input_citizen_id, "1101700123456")
        // The picker opens from the end icon of the birth date's text layout, not from the field
        // itself.
        info.findViewById<View>(R.id.input_birth_date_layout).findViewById<View>(com.google.android.material.R.id.text_input_end_icon).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(1990, Calendar.MAY, 15)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets the picker's result reach the fields.
        shadowOf(Looper.getMainLooper()).idle()
        // The year shown is 1990 plus 543, which gives 2533 in the Buddhist era.
        assertEquals("15/05/2533", info.text(R.id.input_birth_date))
        // The expected age is the current year minus 1990.
        assertEquals("${Calendar.getInstance().get(Calendar.YEAR) - 1990}", info.text(R.id.input_age))
        info.findViewById<View>(R.id.btn_gender_female).performClick()
        info.findViewById<View>(R.id.btn_save).performClick()
        saved()
        // A successful basic save moves the pager to the health tab, at index 1.
        assertEquals(1, info.findViewById<ViewPager>(R.id.view_pager_info).currentItem)

        info.type(R.id.input_blood_type, "O")
        info.type(R.id.input_allergy, "Penicillin")
        info.findViewById<View>(R.id.button_save).performClick()
        saved()
        // After the health save the screen starts MainActivity, and the stub user holds the values
        // from both tabs: the names joined by a space, and the birth date in ISO form.
        info.nextIntent<MainActivity>()
        val user = server.users[phone]!!
        assertEquals("Malee Chaiyo", user["name"].asString)
        assertEquals("female", user["gender"].asString)
        assertEquals("1101700123456", user["nationalId"].asString)
        assertTrue(user["birthDate"].asString.startsWith("1990-05-15T"))
        assertEquals("O", user["bloodType"].asString)
        assertEquals("Penicillin", user["allergy"].asString)
    }

    @Test
    fun editedFromTheDrawerItShowsAndKeepsTheStoredValues() {
        val server = startServers()
        server.patientSession(phone, "Malee", "Chaiyo")
        // These values are added to the stub user before the launch, and the fields must show
        // them.
        server.users[phone]!!.apply {
            addProperty("nationalId", "1101700123456")
            addProperty("bloodType", "B")
            addProperty("weight", "52")
        }
        // With names stored, the launch goes home, and the profile opens from the drawer's
        // personal-info item.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get().nextScreen<HomeActivity>()
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_personal_info, 0)
        val info = home.nextScreen<InfoActivity>()
        assertEquals("1101700123456", info.text(R.id.input_citizen_id))
        assertEquals("B", info.text(R.id.input_blood_type))
        assertEquals("52", info.text(R.id.input_weight))

        // On the health tab only the weight is changed; the save keeps the stored blood type, and
        // the screen finishes.
        info.findViewById<ViewPager>(R.id.view_pager_info).currentItem = 1
        info.type(R.id.input_weight, "53")
        info.findViewById<View>(R.id.button_save).performClick()
        saved()
        waitFor { info.isFinishing }
        assertEquals("B", server.users[phone]!!["bloodType"].asString)
        assertEquals("53", server.users[phone]!!["weight"].asString)
    }

    @Test
    fun aRefusedSaveShowsAnErrorAndAnAnswerAfterTheScreenIsGoneIsPassedOver() {
        val server = startServers()
        server.patientSession(phone)
        // The citizen id and birth date are stored beforehand, so the basic form passes its checks
        // with only the names typed.
        server.users[phone]!!.apply {
            addProperty("nationalId", "1101700123456")
            addProperty("birthDate", "1990-05-15T00:00:00Z")
        }
        // The intent MainActivity started is reused to build a fresh profile screen for each save
        // button.
        val start = Robolectric.buildActivity(MainActivity::class.java).setup().get().nextIntent<InfoActivity>()
        val token = server.users[phone]!!["token"].asString
        // The loop runs once for the basic tab's save and once for the health tab's.
        for (save in listOf(R.id.btn_save, R.id.button_save)) {
            val screen = Robolectric.buildActivity(InfoActivity::class.java, start).setup()
            val info = screen.get()
            info.type(R.id.input_first_name, "Malee")
            info.type(R.id.input_last_name, "Chaiyo")
            info.type(R.id.input_blood_type, "O")
            // The session has ended: the save is refused.
            synchronized(server) { server.userTokens.remove(token) }
            info.findViewById<View>(save).performClick()
            // The refused save shows the error dialog, which is dismissed by its title.
            saved("Oop! Something went wrong")
            // Mapping the token back to the phone lets the second save succeed.
            synchronized(server) { server.userTokens[token] = phone }
            info.findViewById<View>(save).performClick()
            // The screen is destroyed before the answer comes back. The wait shows that the answer
            // still updates the locally stored user, and blood type is checked only for the health
            // save.
            screen.pause().stop().destroy()
            waitFor { KaitommTokenRepository.getUserData().let { it.firstName == "Malee" && (save == R.id.btn_save || it.bloodType == "O") } }
        }
    }
}
