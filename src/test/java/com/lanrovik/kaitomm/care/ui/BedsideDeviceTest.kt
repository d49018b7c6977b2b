/*
 * Runs a bedside device and a nurse's app side by side in one process. Source and sink signalling
 * services are bound in `setUp` and destroyed at the end of each test. `runServiceCommands`
 * follows each step that involves them. The backend state lives in the stub servers, so both sides
 * see the same robots, groups and calls. The first test covers registration and ward membership;
 * the second covers a patient's call request, cancellation, an answered call, a competing request
 * while busy, and sound cleanup.
 */
package com.lanrovik.kaitomm.care.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.media.MediaPlayer
import android.os.BatteryManager
import android.os.PowerManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.zxing.client.android.Intents
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.datasource.RemoteManager
import com.lanrovik.kaitomm.care.data.models.ContactModel
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.nextIntent
import com.lanrovik.kaitomm.care.nextScreen
import com.lanrovik.kaitomm.care.boundService
import com.lanrovik.kaitomm.care.runServiceCommands
import com.lanrovik.kaitomm.care.startServers
import com.lanrovik.kaitomm.care.ui.patient.PatientActivity
import com.lanrovik.kaitomm.care.ui.ward.ProfileGroupFragment
import com.lanrovik.kaitomm.care.ui.ward.WardListActivity
import com.lanrovik.kaitomm.care.ui.ward.WardListFragment
import com.lanrovik.kaitomm.care.ui.welcome.WelcomeActivity
import com.lanrovik.kaitomm.care.util.Utils
import com.lanrovik.kaitomm.care.waitFor
import com.lanrovik.kaitomm.care.webrtc.sink.SinkSignallingManager
import com.lanrovik.kaitomm.care.webrtc.sink.SinkSignallingService
import com.lanrovik.kaitomm.care.webrtc.sink.SinkVideoTelephonyActivity
import com.lanrovik.kaitomm.care.webrtc.source.SourceSignallingService
import com.lanrovik.kaitomm.care.webrtc.source.SourceVideoTelephonyActivity
import com.lanrovik.kaitomm.care.localBroadcasts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.webrtc.SessionDescription
import stubs.server.StubState

/**
 * A bedside device and a nurse's app in one process, through the stub servers.
 */
@RunWith(RobolectricTestRunner::class)
class BedsideDeviceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val me = "0811111111"
    private val ward = "Kaitomm Hospital>Internal Medicine>Ward 5"
    /**
     * The device's MAC address is also its robot id in the backend.
     */
    private val device = Utils.getMacAddress(app)
    private lateinit var server: StubState
    private lateinit var source: SourceSignallingService
    private lateinit var sink: SinkSignallingService

    @Before
    fun setUp() {
        server = startServers()
        // The nurse is signed in on this device as "me".
        server.signIn(me, "Nida")
        // The ward's only member is the nurse, approved by herself.
        server.group(ward, Triple(me, "approved", me))
        // Camera and microphone are granted so the call screens start without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // The device's sounds play as on a device.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        source = boundService()
        sink = boundService()
    }

    /**
     * Opens the ward screen for the stub's project id. A `startPage` of 0 shows the profile with
     * its add-member button, and 1 shows the call queue.
     */
    private fun openWard(page: Int) = Robolectric.buildActivity(WardListActivity::class.java,
        Intent(app, WardListActivity::class.java)
            .putExtra("projectId", server.project(ward)!!["_id"].asString).putExtra("startPage", page)).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun deviceRegistersAndANurseAddsItToHerWard() {
        // Overlay drawing and the battery-optimization exemption are granted before the welcome
        // screen starts, as the bedside flow expects.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        welcome.findViewById<View>(R.id.PatientText).performClick()
        // The name dialog appears asynchronously, so the test waits for its text field.
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.editText1) != null }
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.editText1).setText("Bed 3")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ConfirmBtn).performClick()
        // The commands the screens addressed to the two services are run here, before waiting on
        // the backend.
        runServiceCommands(source, sink)
        // Registration is complete once the robot's entry has a "videos" object with a "0" key.
        waitFor { server.robots[device]?.get("videos")?.asJsonObject?.get("0") != null }

        // The nurse scans the device's QR into her ward; the device moves on to the patient's screen.
        val nurse = openWard(page = 0)
        val profile = nurse.supportFragmentManager.fragments.first { it is ProfileGroupFragment }.requireView()
        profile.findViewById<View>(R.id.AddMemberBut).performClick()
        // Returns the scanner's result to the ward screen: a QR payload naming the device's role,
        // its name and its MAC as `mac_id`.
        shadowOf(nurse).receiveResult(shadowOf(nurse).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra(Intents.Scan.RESULT, """{"role":"HOSPITAL_PATIENT","name":"Bed 3","mac_id":"$device"}"""))
        // Confirms adding the scanned device to the ward.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ConfirmBtn).performClick()
        val patient = welcome.nextScreen<PatientActivity>()
        // Both the name and the ward path must appear, as they arrive separately.
        waitFor { patient.text(R.id.roomNameTextField) == "Bed 3" && patient.text(R.id.projectTextView) == ward }

        // Taken out of the ward, the device goes back to the welcome screen.
        RemoteManager.getInstance().service.updateRobot(device, ContactModel(project = "")).execute()
        patient.nextScreen<WelcomeActivity>()
        // The services were bound by the test, so it destroys them itself.
        source.onDestroy()
        sink.onDestroy()
    }

    @Test
    fun patientCallsANurseTalksAndHangsUp() {
        // The robot is seeded already in the ward, so this test skips registration.
        server.robots[device] = JsonObject().apply {
            addProperty("robotId", device)
            addProperty("name", "Bed 3")
            addProperty("project", ward)
            add("videos", JsonObject())
        }
        KaitommTokenRepository.setRobotId(device)
        // The sink's socket is opened directly with its start action.
        sink.onStartCommand(Intent("action.START_SOCKET"), 0, 1)
        // The controller is kept so the screen's lifecycle can be driven to destroy at the end.
        val screen = Robolectric.buildActivity(PatientActivity::class.java).setup()
        val patient = screen.get()
        runServiceCommands(source, sink)
        waitFor { patient.text(R.id.roomNameTextField) == "Bed 3" }
        // A charging battery at 80% must read "Battery 80% (Charging)".
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        waitFor { patient.text(R.id.batteryTextView) == "Battery 80% (Charging)" }

        // A request cancelled before a nurse answers.
        patient.findViewById<View>(R.id.imageView2).performClick()
        assertEquals(View.VISIBLE, patient.findViewById<View>(R.id.requestLayout).visibility)
        runServiceCommands(source, sink)
        waitFor { server.calls.isNotEmpty() }
        patient.findViewById<View>(R.id.hangUpButton).performClick()
        runServiceCommands(source, sink)
        // Exactly one call exists, and its event has become "cancel".
        waitFor { server.calls.single()["event"].asString == "cancel" }
        assertEquals(View.VISIBLE, patient.findViewById<View>(R.id.idleLayout).visibility)

        // A request answered from the ward's queue: the two call screens talk until the nurse hangs up.
        patient.findViewById<View>(R.id.imageView2).performClick()
        runServiceCommands(source, sink)
        val nurse = openWard(page = 1)
        val calls = nurse.supportFragmentManager.fragments.first { it is WardListFragment }.requireView()
            .findViewById<RecyclerView>(R.id.CallHistoryRv)
        // The queue shows the single pending request as one row.
        waitFor { calls.childCount == 1 }
        calls.getChildAt(0).findViewById<View>(R.id.AnswerCall).performClick()
        // Each call screen is built from the intent its own side started, so the two screens pair
        // up through the signalling services.
        val sinkScreen = Robolectric.buildActivity(SinkVideoTelephonyActivity::class.java, nurse.nextIntent<SinkVideoTelephonyActivity>()).setup()
        val sourceScreen = Robolectric.buildActivity(SourceVideoTelephonyActivity::class.java, patient.nextIntent<SourceVideoTelephonyActivity>()).setup()
        // A hidden loading view means that side of the call has connected.
        waitFor { sinkScreen.get().findViewById<View>(R.id.loadingView).visibility == View.GONE }
        waitFor { sourceScreen.get().findViewById<View>(R.id.loadingView).visibility == View.GONE }

        // Another nurse asks for the bed's video during the call: it is busy, and no second call
        // screen opens.
        val requests = localBroadcasts("action.SOCKET_REQUESTED_SOURCE")
        // A second signalling manager acts as another nurse requesting this robot.
        val other = SinkSignallingManager().apply {
            setRobotId(device)
            startSocket("0822222222")
            // A minimal SDP offer is enough for the request to reach the device.
            requestSource(SessionDescription(SessionDescription.Type.OFFER, "v=0"), "call", "Malee")
        }
        waitFor { requests.isNotEmpty() }
        // The busy device received the request but opened no second call screen.
        assertNull(shadowOf(patient).peekNextStartedActivity())
        other.stop()

        sinkScreen.get().findViewById<View>(R.id.hangUpButton).performClick()
        sinkScreen.pause().stop().destroy()
        waitFor { sourceScreen.get().isFinishing }
        // The call's last event becomes "complete" once the nurse hangs up.
        waitFor { server.calls.last()["event"].asString == "complete" }

        // The screen closed while a request rings: its sound is let go.
        patient.findViewById<View>(R.id.imageView2).performClick()
        // `callingMediaPlayer` is a lazy property, and the backing field of a Kotlin `by lazy`
        // delegate is named `<name>$delegate`.
        val sound = PatientActivity::class.java.getDeclaredField("callingMediaPlayer\$delegate").apply { isAccessible = true }
        screen.pause().stop().destroy()
        // END is the shadow player's state after `release()`, so the sound was let go on destroy.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf((sound.get(patient) as Lazy<*>).value as MediaPlayer).state)
        source.onDestroy()
        sink.onDestroy()
    }
}
