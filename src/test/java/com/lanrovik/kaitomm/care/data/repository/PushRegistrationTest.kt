/*
 * Checks that saving a user, or saving a bedside device's patient data, registers the Firebase
 * push token with the backend. It also checks that the same token is handed to the chat service
 * through a started-service intent. Registration runs in the background, so each test waits on the
 * stub's `userPush` or `robotPush` map. The push token is read once, when the test instance is
 * constructed, and compared against everything that was sent.
 */
package com.lanrovik.kaitomm.care.data.repository

import android.app.Application
import com.google.firebase.messaging.FirebaseMessaging
import com.lanrovik.kaitomm.care.data.datasource.RemoteManager
import com.lanrovik.kaitomm.care.data.models.ContactModel
import com.lanrovik.kaitomm.care.data.models.UserModel
import com.lanrovik.kaitomm.care.enum_.Role
import com.lanrovik.kaitomm.care.waitFor
import org.junit.Assert.assertEquals
import org.junit.Before
import com.lanrovik.kaitomm.care.startServers
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubState

@RunWith(RobolectricTestRunner::class)
class PushRegistrationTest {
    private lateinit var server: StubState
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The token task's `result` is read straight away, when the test instance is built.
     */
    private val pushToken: String = FirebaseMessaging.getInstance().token.result

    @Before
    fun setUp() {
        server = startServers()
    }

    @Test
    fun userRegistersItsPushTokenAndHandsItToTheChat() {
        val user = UserModel().apply {
            username = "0899999999"
            // An empty project: the user belongs to no hospital yet.
            project = ""
            token = server.users["0899999999"]!!["token"].asString
        }
        KaitommTokenRepository.saveUser(app, user, Role.HOME_PATIENT)

        // Registration is asynchronous, so the test waits until the stub has received it under the
        // username.
        waitFor { server.userPush.containsKey("0899999999") }
        val registration = server.userPush["0899999999"]!!
        assertEquals(pushToken, registration["register_id"].asString)
        assertEquals("android", registration["device_os"].asString)
        assertEquals(app.packageName, registration["app_id"].asString)
        assertChatGetsThePushToken()
    }

    @Test
    fun bedsideDeviceRegistersWithAClientToken() {
        // The device is registered with the backend first, so that its later push registration has
        // a robot to attach to.
        RemoteManager.getInstance().service.updateRobot("aabbccddeeff", ContactModel(name = "Bed 7")).execute()
        KaitommTokenRepository.setRobotId("aabbccddeeff")
        // Saving patient data for a device with a robot id is what triggers the robot's push
        // registration, under that id.
        KaitommTokenRepository.savePatientData(app, ContactModel(name = "Bed 7", project = "Kaitomm Hospital>Surgery"))

        waitFor { server.robotPush.containsKey("aabbccddeeff") }
        assertEquals(pushToken, server.robotPush["aabbccddeeff"]!!["register_id"].asString)
        assertChatGetsThePushToken()
    }

    private fun assertChatGetsThePushToken() {
        // The chat service is started asynchronously, so the test waits until some service start
        // has been recorded before taking it.
        waitFor { shadowOf(app).peekNextStartedService() != null }
        val started = shadowOf(app).nextStartedService
        assertEquals("action.CHAT_SAVE_PUSH_TOKEN", started.action)
        assertEquals(pushToken, started.getStringExtra("pushToken"))
    }
}
