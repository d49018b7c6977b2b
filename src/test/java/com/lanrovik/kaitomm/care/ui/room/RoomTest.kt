/*
 * Exercises the room screen during a ward group call. setUp signs the member in, locks the
 * keyguard, starts the bound source signalling service's socket and records local INCOMING_CALL
 * broadcasts. The caller's device is a SourceSignallingManager wired to a
 * SourceWebRtcManagerMulti, whose listener also records rejections and leaves in heard. invitation
 * starts the group call and opens RoomActivity from the broadcast's data, and accepted goes on to
 * accept it. The tests then cover the in-call controls, the caller leaving, declining, and joining
 * a room the server does not hold.
 */
package com.lanrovik.kaitomm.care.ui.room

import android.Manifest
import android.app.Application
import android.app.KeyguardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.models.CallRequestModel
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.boundService
import com.lanrovik.kaitomm.care.startServers
import com.lanrovik.kaitomm.care.ui.group
import com.lanrovik.kaitomm.care.ui.nurse
import com.lanrovik.kaitomm.care.ui.signIn
import com.lanrovik.kaitomm.care.waitFor
import com.lanrovik.kaitomm.care.webrtc.source.SourceSignallingInterface
import com.lanrovik.kaitomm.care.webrtc.source.SourceSignallingManager
import com.lanrovik.kaitomm.care.webrtc.source.SourceSignallingService
import com.lanrovik.kaitomm.care.webrtc.source.SourceWebRtcManagerMulti
import com.lanrovik.kaitomm.care.localBroadcasts
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Collections
import stubs.server.StubServers

/**
 * A group call in a ward: the caller's device runs its own signalling and WebRTC source, the
 * signed-in member is the app, with its signalling service and room screen.
 */
@RunWith(RobolectricTestRunner::class)
class RoomTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val ward = "Kaitomm Hospital>Internal Medicine>Ward 5"
    private val caller = "0811111111"
    private val member = "0822222222"
    private val other = "0833333333"
    /**
     * Assigned in setUp; the tests read the last INCOMING_CALL entry to get the call's room id.
     */
    private lateinit var broadcasts: List<Intent>
    /**
     * The caller's listener callbacks write to it while the test's waits read it, hence the
     * synchronized list.
     */
    private val heard = Collections.synchronizedList(mutableListOf<String>())
    private lateinit var service: SourceSignallingService
    private lateinit var callerSocket: SourceSignallingManager

    @Before
    fun setUp() {
        val server = startServers()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // The keyguard is locked, so the room screen runs as it would on a locked phone.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        server.nurse(caller, "Nida")
        server.signIn(member, "Mali")
        // All three numbers are approved members of the ward, each approved by the caller, so a
        // group call invites both the member and the other number.
        server.group(ward, Triple(caller, "approved", caller), Triple(member, "approved", caller), Triple(other, "approved", caller))
        // The member's robot id is the id the service registers with the signalling server.
        KaitommTokenRepository.setRobotId(member)
        // The broadcasts are collected before the socket starts.
        broadcasts = localBroadcasts("action.INCOMING_CALL")
        service = boundService()
        // The start command is delivered by hand, then the test waits until the member is
        // registered as a source.
        service.onStartCommand(Intent("action.START_SOCKET"), 0, 1)
        waitFor { StubServers.signalling.hasSource(member) }

        // The caller's device: its camera answers each member's request for its video.
        val callerVideo = SourceWebRtcManagerMulti(Robolectric.buildActivity(AppCompatActivity::class.java).setup().get(), "multiple")
        callerVideo.setLocalAudio()
        callerSocket = SourceSignallingManager(caller, "0")
        callerVideo.setSignallingManager(callerSocket)
        // The listener delegates to the caller's WebRTC manager, so the caller answers video
        // requests. Only reject and leave are overridden, and they only record the event.
        callerSocket.setListener(object : SourceSignallingInterface.Listener by callerVideo {
            override fun onRejectCalling(data: JSONObject) {
                heard.add("reject")
            }

            override fun onUserLeaveRoom(data: JSONObject) {
                heard.add("leave")
            }
        })
        var connected = false
        // The test goes on only after the connection callback has run.
        callerSocket.startSocket(app) { connected = true }
        waitFor { connected }
    }

    @After
    fun tearDown() {
        // The caller's socket is stopped before the member's service, so both signalling
        // connections end with each test.
        callerSocket.stop()
        service.onDestroy()
    }

    /**
     * The caller starts the ward's group call; the member's room screen opens on the invitation,
     * as the home screen opens it.
     */
    private fun invitation(): ActivityController<RoomActivity> {
        callerSocket.startGroupCall(ward)
        waitFor { broadcasts.any { it.action == "action.INCOMING_CALL" } }
        // The last invitation's data is parsed as a CallRequestModel, and its fields fill the room
        // screen's extras.
        val call = Gson().fromJson(broadcasts.last { it.action == "action.INCOMING_CALL" }.getStringExtra("data"), CallRequestModel::class.java)
        val room = Robolectric.buildActivity(RoomActivity::class.java, Intent(app, RoomActivity::class.java)
            .setAction("action.INCOMING_CALL").putExtra(RoomActivity.EXTRA_ROOM_ID, call.roomId)
            .putExtra(RoomActivity.EXTRA_ROOM_NAME, call.roomName).putExtra(RoomActivity.EXTRA_ROOM_TYPE, call.roomType)
            .putExtra(RoomActivity.EXTRA_PROJECT, call.project).putExtra(RoomActivity.EXTRA_CALLER_NAME, call.fromName)).setup()
        // The local video fragment's view is waited for, because it is not yet there when setup
        // returns.
        waitFor { room.get().supportFragmentManager.findFragmentByTag("VideoLocalFragment")?.view != null }
        assertEquals(View.VISIBLE, room.get().findViewById<View>(R.id.layout_incoming_screen).visibility)
        return room
    }

    /**
     * The member accepts: the caller's tile connects to the caller's video.
     */
    private fun accepted(): ActivityController<RoomActivity> {
        val room = invitation()
        val screen = room.get()
        // Accepting hides the incoming screen. The grid then holds one tile, the caller's, and its
        // connecting overlay becomes invisible once connected.
        screen.findViewById<View>(R.id.layout_incoming_screen).findViewById<View>(R.id.button_accept).performClick()
        val grid = screen.findViewById<ViewGroup>(R.id.layout_display_grid)
        waitFor { grid.childCount == 1 && grid.findViewById<View>(R.id.layout_connecting)?.visibility == View.INVISIBLE }
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.layout_incoming_screen).visibility)
        return room
    }

    @Test
    fun memberAcceptsTheGroupCallTalksAndLeaves() {
        val room = accepted()
        val screen = room.get()

        // Another invitee declines: the caller hears it, and the room goes on for the member.
        val decliner = SourceSignallingManager(other, "0")
        var connected = false
        decliner.startSocket(app) { connected = true }
        waitFor { connected }
        // The other number's own socket declines, using the room id from the invitation.
        decliner.rejectCalling(Gson().fromJson(broadcasts.last { it.action == "action.INCOMING_CALL" }.getStringExtra("data"), CallRequestModel::class.java).roomId, ward)
        waitFor { heard.contains("reject") }
        // The sleep and the idles give the rejection time to arrive and let 5 seconds of delayed
        // work run; the screen must still not be finishing.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertFalse(screen.isFinishing)
        decliner.stop()

        // The own camera beside the caller's tile: microphone, camera, camera switch, layout.
        screen.findViewById<View>(R.id.btn_toggle_audio).performClick()
        // The audio toggle mutes the system microphone.
        assertTrue(app.getSystemService(android.media.AudioManager::class.java).isMicrophoneMute)
        screen.findViewById<View>(R.id.btn_toggle_video).performClick()
        // Turning video off shows the video-off overlay in the local tile.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.video_local).findViewById<View>(R.id.layout_video_off).visibility)
        screen.findViewById<View>(R.id.btn_switch_camera).performClick()
        screen.findViewById<View>(R.id.btn_switch_layout).performClick()
        // Switching the layout puts one tile in the presenter area and shows the conference
        // layout.
        waitFor { screen.findViewById<ViewGroup>(R.id.layout_presenter).childCount == 1 }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layout_display_conference).visibility)

        // Leaving ends the screen and tells the caller.
        screen.findViewById<View>(R.id.leave_btn).performClick()
        // Leaving finishes the screen at once, and the caller's listener records the leave after
        // the activity is destroyed.
        assertTrue(screen.isFinishing)
        room.pause().stop().destroy()
        waitFor { heard.contains("leave") }
    }

    @Test
    fun theCallerLeavingRemovesTheTileAndClosesTheRoom() {
        val room = accepted()
        val screen = room.get()
        // The caller leaves the room from the invitation. The member's screen removes the caller's
        // tile, shows a dialog, and is finishing after 5 seconds of idling.
        callerSocket.leaveRoom(Gson().fromJson(broadcasts.last { it.action == "action.INCOMING_CALL" }.getStringExtra("data"), CallRequestModel::class.java).roomId)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(0, screen.findViewById<ViewGroup>(R.id.layout_display_grid).childCount)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(screen.isFinishing)
        room.pause().stop().destroy()
    }

    @Test
    fun declineSendsTheRejectionToTheCaller() {
        val room = invitation()
        // Declining finishes the screen at once, and the rejection reaches the caller's listener.
        room.get().findViewById<View>(R.id.button_decline).performClick()
        assertTrue(room.get().isFinishing)
        waitFor { heard.contains("reject") }
        room.pause().stop().destroy()
    }

    @Test
    fun joiningARoomThatIsGoneFails() {
        // The stub does not hold room id 404, so joining it shows a dialog, and the screen is
        // finishing after 5 seconds of idling.
        val room = Robolectric.buildActivity(RoomActivity::class.java, Intent(app, RoomActivity::class.java)
            .setAction("action.JOIN_ROOM").putExtra(RoomActivity.EXTRA_ROOM_ID, "404").putExtra(RoomActivity.EXTRA_PROJECT, ward)).setup()
        // The loading layout shows while the join is being attempted.
        assertEquals(View.VISIBLE, room.get().findViewById<View>(R.id.layout_loading).visibility)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(room.get().isFinishing)
        room.pause().stop().destroy()
    }
}
