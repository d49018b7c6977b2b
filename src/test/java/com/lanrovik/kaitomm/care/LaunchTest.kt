/*
 * Each test starts the stub servers through startServers, sets what they answer, launches
 * MainActivity under Robolectric and follows the intents it starts. waitFor is used wherever the
 * result arrives later. nextIntent passes over screens started before the one awaited. A route is
 * checked by the type of the next screen and, where it matters, by its extras.
 */
package com.lanrovik.kaitomm.care

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.gson.JsonParser
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.ui.home.HomeActivity
import com.lanrovik.kaitomm.care.ui.home.patientSession
import com.lanrovik.kaitomm.care.ui.info.InfoActivity
import com.lanrovik.kaitomm.care.ui.login.LoginActivity
import com.lanrovik.kaitomm.care.ui.texts
import com.lanrovik.kaitomm.chat.rocketchat.LiveChatService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess

/**
 * The home patient app's launch screen (care flavor): its version, the update and crash dialogs,
 * and where it routes.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun aNewerHighPriorityVersionMustBeInstalledFirst() {
        val server = startServers()
        // The app is version 200, as the next assertion shows, so 201 is newer, and high priority
        // makes the update dialog hold back the route.
        server.versions = JsonParser().parse("""{"ktcare":{"android":{"versionCode":201,"updatePriority":"high"}}}""").asJsonObject
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Version 200 (2.0.0)", main.findViewById<TextView>(R.id.versionTextView).text.toString())

        waitFor { ShadowDialog.getLatestDialog() is MaterialDialog }
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(texts(dialog.window!!.decorView).contains(app.getString(R.string.update_app_title)))
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals(Uri.parse("market://details?id=${app.packageName}"), shadowOf(main).nextStartedActivity.data)
        // Once the store is opened, nothing else is started: the app does not route on while the
        // update is pending.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun aCrashRestartsTheAppWithItsReportBeforeAnythingElse() {
        startServers()
        // There is no saved token, so after the report closes the route has no session and ends at
        // the login.
        KaitommTokenRepository.removeToken()
        // The handler is called directly, as a crash on this thread would call it. It must kill
        // the process and start MainActivity again.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), NullPointerException("at Home"))
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        val restart = shadowOf(app).nextStartedActivity
        // Exactly these two flags, so the restart begins a fresh task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
        val main = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
        val report = ShadowDialog.getLatestDialog()
        assertTrue(report.findViewById<TextView>(R.id.detailText).text.contains("java.lang.NullPointerException: at Home"))
        // Nothing is started while the report is open. peek leaves the queue intact for nextIntent
        // below.
        assertNull(shadowOf(main).peekNextStartedActivity())

        // Closed, it routes: with no session, to the login.
        report.findViewById<View>(R.id.ConfirmBtn).performClick()
        main.nextIntent<LoginActivity>()
    }

    @Test
    fun withNoNetworkItGoesToTheLogin() {
        // Every server call fails, and the launch screen must still route, to the login.
        startServers().unreachable = true
        Robolectric.buildActivity(MainActivity::class.java).setup().get().nextIntent<LoginActivity>()
    }

    @Test
    fun aVerifiedUserGoesToHerProfileUntilItHasHerNamesThenHome() {
        val server = startServers()
        // This session has only a phone number and no names, so the route leads to the profile,
        // which is given that number.
        server.patientSession("0866666666")
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("0866666666", first.nextIntent<InfoActivity>().getStringExtra("phoneNumber"))

        // A second patient, who has both names, goes home instead, and the chat service is started
        // for her.
        server.patientSession("0877777777", "Malee", "Chaiyo")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.nextIntent<HomeActivity>()
        var chat: Intent? = null
        waitFor {
            // Reading started services consumes them, so an intent once found is kept by ?: across
            // retries. Other services are passed over.
            chat = chat ?: generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.action == "action.CHAT_START" }
            chat != null
        }
        assertEquals(LiveChatService::class.java.name, chat!!.component!!.className)
        // The chat user id must match the server's credentials for this phone number.
        assertEquals(server.chatCredentials["0877777777"]!!["userId"].asString, chat!!.getStringExtra("userId"))
    }
}
