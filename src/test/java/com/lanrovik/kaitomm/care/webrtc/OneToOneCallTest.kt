/*
 * Runs both ends of a call in one Robolectric process. setUp adds and signs in a nurse and grants
 * camera and microphone. It also sets this process's robot id, then creates a ward group and
 * assigns the device to it through the remote service before recording local socket broadcasts.
 * startSink and startSource bind and start the two signalling services, and the source side waits
 * until the stub signalling server knows the device. callScreen opens the nurse's call screen for
 * a job. The tests follow a patient-started call to hang-up and a nurse-started call to accept.
 * They also check unbinding when a screen closes early and the error after an unanswered offer.
 */
package com.lanrovik.kaitomm.care.webrtc

import android.Manifest
import android.app.Application
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.datasource.RemoteManager
import com.lanrovik.kaitomm.care.data.models.CallJoinModel
import com.lanrovik.kaitomm.care.data.models.CallModel
import com.lanrovik.kaitomm.care.data.models.ContactModel
import com.lanrovik.kaitomm.care.data.models.CreateProjectBody
import com.lanrovik.kaitomm.care.data.models.UserModel
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.ui.incoming.ConnectingActivity
import com.lanrovik.kaitomm.care.ui.incoming.IncomingActivity
import com.lanrovik.kaitomm.care.boundService
import com.lanrovik.kaitomm.care.waitFor
import com.lanrovik.kaitomm.care.webrtc.sink.SinkSignallingService
import com.lanrovik.kaitomm.care.webrtc.sink.SinkVideoTelephonyActivity
import com.lanrovik.kaitomm.care.webrtc.source.SourceSignallingService
import com.lanrovik.kaitomm.care.webrtc.source.SourceVideoTelephonyActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import com.lanrovik.kaitomm.care.startServers
import com.lanrovik.kaitomm.care.localBroadcasts
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServers
import stubs.server.StubState

/**
 * A nurse and a bedside device in one process: the nurse's signalling service and call screen
 * (sink) against the device's (source), through the signalling replacement.
 */
@RunWith(RobolectricTestRunner::class)
class OneToOneCallTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val ward = "Kaitomm Hospital>Internal Medicine>Ward 5"
    private val device = "aabbccddeeff"
    private val nurse = "0811111111"
    private lateinit var server: StubState
    private lateinit var broadcasts: List<Intent>

    @Before
    fun setUp() {
        server = startServers()
        // Both permissions are granted before any call screen is built.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val user = server.addUser(JsonObject().apply {
            addProperty("username", nurse)
            addProperty("firstName", "Nida")
            addProperty("verify", true)
            addProperty("project", "Kaitomm Hospital")
        })
        // The saved user carries the token the stub issued for the nurse just added, and the
        // remote calls below run under it.
        KaitommTokenRepository.saveUser(app, UserModel().apply {
            username = nurse
            project = "Kaitomm Hospital"
            token = user["token"].asString
        })
        // This process also plays the device, so its robot id is the one assigned to the ward
        // below.
        KaitommTokenRepository.setRobotId(device)
        val service = RemoteManager.getInstance().service
        // The department plus Ward 5 gives the ward path, and updateRobot then places the device
        // in that group.
        service.createGroup(CreateProjectBody("Ward 5", "Kaitomm Hospital>Internal Medicine")).execute()
        service.updateRobot(device, ContactModel(name = "Bed 7", project = ward)).execute()
        // SOCKET_REQUESTED is recorded for the nurse side and SOCKET_REQUESTED_SOURCE for the
        // device side.
        broadcasts = localBroadcasts("action.SOCKET_REQUESTED", "action.SOCKET_REQUESTED_SOURCE")
    }

    private fun startSink(): SinkSignallingService {
        val sink = boundService<SinkSignallingService>()
        sink.onStartCommand(Intent("action.START_SOCKET"), 0, 1)
        return sink
    }

    private fun startSource(): SourceSignallingService {
        val source = boundService<SourceSignallingService>()
        source.onStartCommand(Intent("action.START_SOCKET"), 0, 1)
        // The source is returned only once the stub signalling server has registered the device,
        // so no call is placed earlier.
        waitFor { StubServers.signalling.hasSource(device) }
        return source
    }

    private fun callScreen(jobId: Int) = Robolectric.buildActivity(SinkVideoTelephonyActivity::class.java,
        Intent(app, SinkVideoTelephonyActivity::class.java)
            .putExtra("jobId", jobId).putExtra("robotId", device).putExtra("roomNo", "Bed 7")).setup()

    @Test
    fun patientCallsAndTheNurseTalksWithTheDeviceUntilHangUp() {
        val sink = startSink()
        val source = startSource()

        // The device asks for a nurse; the ward's nurse hears of the queued job.
        source.onStartCommand(Intent("action.REQUEST").putExtra("project", ward), 0, 2)
        waitFor { broadcasts.any { it.action == "action.SOCKET_REQUESTED" && it.getStringExtra("message")!!.contains(device) } }
        // The last nurse-side message is parsed as JSON to take the queued jobId.
        val jobId = JSONObject(broadcasts.last { it.action == "action.SOCKET_REQUESTED" }.getStringExtra("message")!!).getInt("jobId")

        // The device's calling notification opens the connecting screen.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor { notifications.allNotifications.isNotEmpty() }
        val notification = notifications.allNotifications.single()
        // The notification's full-screen intent is unwrapped and started by hand, since nothing
        // taps it here.
        val connectingIntent = shadowOf(notification.fullScreenIntent).savedIntent
        assertEquals(ConnectingActivity::class.java.name, connectingIntent.component!!.className)
        val connecting = Robolectric.buildActivity(ConnectingActivity::class.java, connectingIntent).setup().get()

        // The nurse answers: the call screen offers, the device's screen answers.
        RemoteManager.getInstance().service.onQueuesCallJoin(CallJoinModel(jobId, nurse)).execute()
        val sinkScreen = callScreen(jobId)
        waitFor { shadowOf(connecting).peekNextStartedActivity() != null }
        val answer = shadowOf(connecting).nextStartedActivity
        assertEquals(SourceVideoTelephonyActivity::class.java.name, answer.component!!.className)
        val sourceScreen = Robolectric.buildActivity(SourceVideoTelephonyActivity::class.java, answer).setup()

        waitFor { sinkScreen.get().findViewById<View>(R.id.loadingView).visibility == View.GONE }
        waitFor { sourceScreen.get().findViewById<View>(R.id.loadingView).visibility == View.GONE }
        // connectedTime on the only call shows that both sides connected.
        waitFor { server.calls.single()["connectedTime"] != null }

        // The nurse mutes the microphone.
        sinkScreen.get().findViewById<View>(R.id.microphoneLayout).performClick()
        // The mute is checked on the system AudioManager rather than on the screen's views.
        assertTrue(app.getSystemService(android.media.AudioManager::class.java).isMicrophoneMute)

        // Hang-up stops the device's side and completes the job.
        sinkScreen.get().findViewById<View>(R.id.hangUpButton).performClick()
        // Hang-up finishes the nurse's screen at once; the device's screen finishes later, and
        // only then is the job expected to be complete.
        assertTrue(sinkScreen.get().isFinishing)
        sinkScreen.pause().stop().destroy()
        waitFor { sourceScreen.get().isFinishing }
        waitFor { server.calls.single()["event"].asString == "complete" }
        sourceScreen.pause().stop().destroy()
        sink.onDestroy()
        source.onDestroy()
    }

    @Test
    fun nurseCallsTheDeviceWhichRingsAndAnswersOnAccept() {
        val sink = startSink()
        val source = startSource()

        // The nurse calls the device from the ward; the device's incoming-call notification rings.
        val call = RemoteManager.getInstance().service.onQueuesCall(CallModel(device, nurse)).execute().body()!!
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor { notifications.allNotifications.isNotEmpty() }
        val incomingIntent = shadowOf(notifications.allNotifications.single().fullScreenIntent).savedIntent
        assertEquals(IncomingActivity::class.java.name, incomingIntent.component!!.className)
        // The keyguard is locked before IncomingActivity is built, so acceptance runs with the
        // device locked.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val incoming = Robolectric.buildActivity(IncomingActivity::class.java, incomingIntent).setup().get()

        // The nurse's offer arrives; accepting hands it to the patient's call screen.
        RemoteManager.getInstance().service.onQueuesCallJoin(CallJoinModel(call.jobId, nurse)).execute()
        val sinkScreen = callScreen(call.jobId!!)
        // Accept is pressed only after the offer has reached the device side.
        waitFor { broadcasts.any { it.action == "action.SOCKET_REQUESTED_SOURCE" } }
        incoming.findViewById<View>(R.id.button_accept_call).performClick()
        val answer = shadowOf(incoming).nextStartedActivity
        assertEquals(SourceVideoTelephonyActivity::class.java.name, answer.component!!.className)
        sinkScreen.pause().stop().destroy()
        sink.onDestroy()
        source.onDestroy()
    }

    @Test
    fun aCallScreenClosedBeforeItsServiceConnectsUnbindsIt() {
        // The service is bound but never started, and the screen only gets create, so it is closed
        // before its service connects.
        val sink = boundService<SinkSignallingService>()
        val sinkScreen = Robolectric.buildActivity(SinkVideoTelephonyActivity::class.java,
            Intent(app, SinkVideoTelephonyActivity::class.java).putExtra("robotId", device)).create()
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
        sinkScreen.destroy()
        // Destroying the screen must drop its single binding.
        assertEquals(0, shadowOf(app).boundServiceConnections.size)
        sink.onDestroy()
    }

    @Test
    fun aDeviceThatNeverAnswersEndsInAnError() {
        val sink = startSink()
        // A 300 ms answer timeout makes the unanswered offer for job 0 fail quickly; finally sets
        // it back to 30 seconds for the tests after this one.
        StubServers.signalling.answerTimeoutMillis = 300
        try {
            val sinkScreen = callScreen(0)
            // The failure shows as an AlertDialog, which must still be showing when checked.
            waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
            assertTrue(ShadowDialog.getLatestDialog().isShowing)
            sinkScreen.pause().stop().destroy()
        } finally {
            StubServers.signalling.answerTimeoutMillis = 30_000
            sink.onDestroy()
        }
    }
}
