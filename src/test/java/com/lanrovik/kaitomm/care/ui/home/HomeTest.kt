/*
 * Drives the patient's home screen under Robolectric against stub servers, with the source, sink
 * and chat services bound directly so that a test runs their queued start commands itself through
 * runServiceCommands. setUp seeds a nurse and a signed-in patient before binding the services, and
 * tearDown destroys them. Most tests call openHome first: it launches MainActivity, waits for the
 * chat start command, opens HomeActivity from the intent MainActivity chose, and waits until the
 * signalling stub holds the patient as a source. The nurse's side is played by helpers: nurseSays
 * posts a chat message over HTTP with the nurse's own credentials, and nurseAsksForVideo opens a
 * sink signalling socket that asks for the patient's video.
 */
package com.lanrovik.kaitomm.care.ui.home

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.gson.JsonParser
import com.google.zxing.client.android.Intents
import com.lanrovik.kaitomm.care.BuildConfig
import com.lanrovik.kaitomm.care.MainActivity
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.boundService
import com.lanrovik.kaitomm.care.dialogShowing
import com.lanrovik.kaitomm.care.nextIntent
import com.lanrovik.kaitomm.care.playerThreads
import com.lanrovik.kaitomm.care.runServiceCommands
import com.lanrovik.kaitomm.care.startServers
import com.lanrovik.kaitomm.care.ui.group
import com.lanrovik.kaitomm.care.ui.nurse
import com.lanrovik.kaitomm.care.ui.qr.QrActivity
import com.lanrovik.kaitomm.care.ui.room.RoomActivity
import com.lanrovik.kaitomm.care.ui.row
import com.lanrovik.kaitomm.care.ui.texts
import com.lanrovik.kaitomm.care.waitFor
import com.lanrovik.kaitomm.care.webrtc.sink.SinkSignallingManager
import com.lanrovik.kaitomm.care.webrtc.sink.SinkSignallingService
import com.lanrovik.kaitomm.care.webrtc.source.SourceSignallingManager
import com.lanrovik.kaitomm.care.webrtc.source.SourceSignallingService
import com.lanrovik.kaitomm.care.webrtc.source.SourceVideoTelephonyActivity
import com.lanrovik.kaitomm.chat.ChatActivity
import com.lanrovik.kaitomm.chat.rocketchat.LiveChatService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDialog
import org.robolectric.android.controller.ActivityController
import org.webrtc.SessionDescription
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import stubs.server.StubServers
import stubs.server.StubState
import java.io.File

/**
 * The home patient's home screen with its signalling services, against the stub servers; the
 * nurse's device is another client of the signalling server.
 */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * The shared Robolectric application, whose shadow grants permissions and records started and
     * stopped services.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Phone numbers act as usernames in the stub backend; the patient's number is also her
     * signalling robot id.
     */
    private val me = "0877777777"
    private val nurse = "0811111111"
    /**
     * The full project name, with levels separated by '>'; room rows show only the last level, so
     * lookups use the short ward name.
     */
    private val ward = "Kaitomm Hospital>Internal Medicine>Ward 5"
    /**
     * Assigned in setUp from startServers, then used to seed users and groups and to inspect what
     * the app sent.
     */
    private lateinit var server: StubState
    /**
     * The service type each boundService call returns comes from the field it is assigned to.
     */
    private lateinit var source: SourceSignallingService
    private lateinit var sink: SinkSignallingService
    private lateinit var chat: LiveChatService
    /**
     * Set by openHome and kept so that a test can pause and resume home around another screen.
     */
    private lateinit var homeScreen: ActivityController<HomeActivity>

    @Before
    fun setUp() {
        server = startServers()
        // Camera and microphone are granted before any screen opens, because the video and
        // scanning paths need them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        server.nurse(nurse, "Nida")
        // The session has to exist before MainActivity launches, because the launch picks its next
        // screen from the stored token.
        server.patientSession(me, "Malee", "Chaiyo")
        source = boundService()
        sink = boundService()
        chat = boundService()
    }

    @After
    fun tearDown() {
        // Nothing else in the test ends the bound services, so each one is destroyed here.
        source.onDestroy()
        sink.onDestroy()
        chat.onDestroy()
    }

    /**
     * The launch signs in to the chat before home opens; home is open once the signalling server
     * holds the patient's video, as it does long before a nurse calls.
     */
    private fun openHome(): HomeActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var chatStarted = false
        waitFor {
            // The flag is latched with ||, so a CHAT_START seen in an earlier pass of the wait is
            // kept when a later pass returns other commands.
            chatStarted = chatStarted || runServiceCommands(source, sink, chat).any { it.action == "action.CHAT_START" }
            chatStarted
        }
        // HomeActivity is built from the intent MainActivity started, so it carries that intent's
        // extras.
        homeScreen = Robolectric.buildActivity(HomeActivity::class.java, main.nextIntent<HomeActivity>()).setup()
        // The signalling commands home queued while it was starting are run here, and only after
        // that can the source register with the stub signalling server.
        runServiceCommands(source, sink)
        waitFor { StubServers.signalling.hasSource(me) }
        return homeScreen.get()
    }

    /**
     * The nurse writes in the patient's room from her own app, signed in to the chat as the
     * backend lets her, once the chat server holds the patient's subscription to her notifications.
     */
    private fun nurseSays(roomId: String, text: String) {
        waitFor { server.chatStreams[me]?.any { it.endsWith("/notification") } == true }
        val http = OkHttpClient()
        val json = MediaType.parse("application/json")
        // The care backend's chat login, called with the nurse's stub token, returns the userId
        // and authToken that the chat server's REST calls take as headers.
        val login = JsonParser().parse(http.newCall(Request.Builder().url("${BuildConfig.CARE_HOST}/chats/login")
            .header("Authorization", "Bearer ${server.users[nurse]!!["token"].asString}").post(RequestBody.create(json, ""))
            .build()).execute().body()!!.string()).asJsonObject
        // The message is sent straight to the chat server as the nurse, and the response is only
        // closed: the test then looks for the effect on the app's side.
        http.newCall(Request.Builder().url("${com.lanrovik.kaitomm.chat.BuildConfig.CHAT_HOST}/api/v1/chat.sendMessage")
            .header("X-User-Id", login["userId"].asString).header("X-Auth-Token", login["authToken"].asString)
            .post(RequestBody.create(json, """{"message":{"rid":"$roomId","msg":"$text"}}""")).build()).execute().close()
    }

    private fun HomeActivity.rooms() = findViewById<RecyclerView>(R.id.list_room)

    /**
     * Presses the positive button of the dialog showing this text; the dialog has to be a
     * MaterialDialog, or the cast throws.
     */
    private fun confirm(text: String) = (dialogShowing(text) as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()

    /**
     * The nurse's device asks for the patient's video, as her call screen does.
     */
    private fun nurseAsksForVideo() = SinkSignallingManager().apply {
        // The robot id is the patient's number, which is how the signalling server routes this
        // request to her source.
        setRobotId(me)
        startSocket(nurse)
        // The offer's SDP holds only a version line. The last argument is the caller's display
        // name, which later shows in the incoming-call dialog and in the call screen's request
        // data.
        requestSource(SessionDescription(SessionDescription.Type.OFFER, "v=0"), "call", "Nida")
    }

    @Test
    fun announcementsShowAndARoomIsAddedByItsQrAndRemoved() {
        val surgery = "Kaitomm Hospital>Surgery>Ward 2"
        // Only the nurse is an approved member of the surgery group, so the patient has no room
        // there until she scans its QR.
        server.group(surgery, Triple(nurse, "approved", nurse))
        val home = openHome()

        // The announcement shows; closed, it is marked read and its player released.
        val announcement = dialogShowing("Your care team can now reach you through the app.")
        // The player threads are captured while the announcement is still open, so that the wait
        // below can see one of them end after the close.
        val players = playerThreads()
        announcement.findViewById<View>(R.id.button_close).performClick()
        waitFor { server.readNotifications[me]?.contains("n1") == true && players.any { !it.isAlive } }

        // When loading ends with no rooms, the empty-state text shows and the room list fragment
        // stays invisible.
        waitFor { home.findViewById<View>(R.id.room_list_loading).visibility == View.GONE }
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.text_content_center).visibility)
        assertEquals(View.INVISIBLE, home.findViewById<View>(R.id.fragment_room_list).visibility)

        // The room's QR, scanned, asks where the patient is, and the room waits for the nurses.
        home.findViewById<View>(R.id.btn_add_group).performClick()
        // The scan result is handed to the activity that home started for result, as a QR payload
        // JSON with role GROUP and the group's id taken from the stub.
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra(Intents.Scan.RESULT, """{"role":"GROUP","name":"$surgery","group_id":"${server.project(surgery)!!["_id"].asString}"}"""))
        // The dialog asking where the patient is appears only after the scan result has been
        // handled, so the test waits for it instead of reading it at once.
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.locationEditText) != null }
        val where = ShadowDialog.getLatestDialog()
        where.findViewById<EditText>(R.id.locationEditText).setText("Home, Bangkok")
        where.findViewById<EditText>(R.id.refNoEditText).setText("HN 1234")
        where.findViewById<View>(R.id.saveButton).performClick()
        // The new room's row shows "requested", and the list becomes visible once it holds a row.
        home.rooms().row("requested")
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.fragment_room_list).visibility)
        // The stub records the membership with the requested status, and the typed reference
        // number is among its fields.
        val member = server.member(server.project(surgery)!!, me)!!
        assertEquals("requested", member["status"].asString)
        assertTrue(member.toString().contains("HN 1234"))

        // Removing the room asks for confirmation titled with the room name. Once confirmed, the
        // empty state returns and the stub drops the membership.
        home.rooms().row("Ward 2").findViewById<View>(R.id.button_remove).performClick()
        confirm("Ward 2")
        waitFor { home.findViewById<View>(R.id.text_content_center).visibility == View.VISIBLE }
        assertEquals(null, server.member(server.project(surgery)!!, me))
    }

    @Test
    fun aRoomOpensItsChatAndItsCallOpensTheCallScreenWhenANurseAnswers() {
        // The nurse and the patient are both approved members, so the ward's room is listed with
        // its chat and call buttons.
        server.group(ward, Triple(nurse, "approved", nurse), Triple(me, "approved", nurse))
        val home = openHome()
        // The room's chat id is the group id and the patient's number joined by a hyphen; for
        // example, group id g1 gives g1- followed by the number.
        val roomId = "${server.project(ward)!!["_id"].asString}-$me"
        waitFor { home.rooms().row("Ward 5").findViewById<View>(R.id.button_chat).isEnabled }

        // A nurse's message counts as unread until the room's chat, named and with its history
        // cleaning, has been read.
        nurseSays(roomId, "How are you?")
        // The row is found by the unread label formatted for one message, which proves that the
        // nurse's message was counted.
        home.rooms().row(app.getString(R.string.room_unread, 1)).findViewById<View>(R.id.button_chat).performClick()
        // Home is paused while the chat screen is in front and resumed afterwards; after the
        // resume, its row shows zero unread.
        homeScreen.pause()
        val chat = Robolectric.buildActivity(ChatActivity::class.java, home.nextIntent<ChatActivity>()).setup().get()
        assertEquals("Ward 5", chat.findViewById<TextView>(R.id.text_title).text.toString())
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.button_clean_history).visibility)
        chat.onBackPressed()
        // When the chat screen is left, the stub records the room as read with a count of 1.
        waitFor { server.chatRead[me]?.get(roomId) == 1 }
        homeScreen.resume()
        home.rooms().row(app.getString(R.string.room_unread, 0))

        // A request cancelled before a nurse answers, then one that she answers.
        home.rooms().row("Ward 5").findViewById<View>(R.id.button_call).performClick()
        // Commands queued by the call button are run here, because the request reaches the stub
        // only after that.
        runServiceCommands(source, sink)
        // The stub records the call with the patient as robotId and the full ward name as project.
        waitFor { server.calls.any { it["robotId"].asString == me && it["project"].asString == ward } }
        // Rejecting from the requesting dialog turns the single recorded call into a cancel event,
        // and home then shows the callee-cancel message.
        dialogShowing(app.getString(R.string.call_requesting)).findViewById<View>(R.id.button_reject_call).performClick()
        runServiceCommands(source, sink)
        waitFor { server.calls.single()["event"].asString == "cancel" }
        waitFor { texts(home.window.decorView).contains(app.getString(R.string.call_cancel_from_callee)) }
        // A second request shows the requesting dialog again, and this time it stays open for the
        // nurse to answer.
        home.rooms().row("Ward 5").findViewById<View>(R.id.button_call).performClick()
        runServiceCommands(source, sink)
        dialogShowing(app.getString(R.string.call_requesting))

        val nurseDevice = nurseAsksForVideo()
        // When the nurse's device asks for video, home starts the call screen with the request
        // data, which holds the caller's name.
        assertTrue(home.nextIntent<SourceVideoTelephonyActivity>().getStringExtra("requestSourceData")!!.contains("Nida"))
        // The nurse's socket is stopped here, because tearDown ends only the app's services.
        nurseDevice.stop()
    }

    @Test
    fun aNurseCallShowsTheIncomingCallDialog() {
        val home = openHome()
        // With no request pending from the patient, the nurse's request shows the incoming-call
        // dialog under her name, and accepting it starts the call screen.
        val nurseDevice = nurseAsksForVideo()
        dialogShowing("Nida").findViewById<View>(R.id.button_accept_call).performClick()
        home.nextIntent<SourceVideoTelephonyActivity>()
        nurseDevice.stop()
    }

    @Test
    fun aGroupCallInvitationOpensTheRoom() {
        server.group(ward, Triple(nurse, "approved", nurse), Triple(me, "approved", nurse))
        val home = openHome()
        val caller = SourceSignallingManager(nurse, "0")
        var connected = false
        // The callback marks the connection, so the group call is sent only once the socket is up.
        caller.startSocket(app) { connected = true }
        waitFor { connected }
        caller.startGroupCall(ward)
        // Home turns the group call into an INCOMING_CALL intent for the room screen that carries
        // the full ward name.
        val room = home.nextIntent<RoomActivity>()
        assertEquals("action.INCOMING_CALL", room.action)
        assertEquals(ward, room.getStringExtra(RoomActivity.EXTRA_PROJECT))
        caller.stop()
    }

    @Test
    fun anInvitationToARunningRoomIsAskedBeforeJoiningIt() {
        val home = openHome()
        // An invite broadcast locally for a running room asks first, and accepting leads to a
        // JOIN_ROOM intent for that room id.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("action.INVITE").putExtra("data",
            """{"roomId":"r1","roomName":"Ward 5","roomType":"group","project":"$ward","fromName":"Nida"}"""))
        dialogShowing("Nida").findViewById<View>(R.id.button_accept_call).performClick()
        val room = home.nextIntent<RoomActivity>()
        assertEquals("action.JOIN_ROOM", room.action)
        assertEquals("r1", room.getStringExtra(RoomActivity.EXTRA_ROOM_ID))
    }

    @Test
    fun aRefusedRoomListStopsLoadingAndAReplacedHeaderNoLongerFollowsThePhoto() {
        // Clearing every user token, under the server's lock, makes the backend refuse the room
        // list request; the loading indicator still has to disappear.
        synchronized(server) { server.userTokens.clear() }
        // Home is built directly, without the launch, so none of its service commands are run.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitFor { home.findViewById<View>(R.id.room_list_loading).visibility == View.GONE }
        // The header is replaced first, so the profile URL set afterwards must not be handled by
        // the replaced header.
        home.supportFragmentManager.beginTransaction().replace(R.id.fragment_profile_header, ProfileHeaderFragment.newInstance()).commitNow()
        ViewModelProvider(home).get(HomeViewModel::class.java).profileUrl.value = "${BuildConfig.CARE_HOST}/photos/$me"
    }

    @Test
    fun aPickedFileThatIsNoImageReadsNoCode() {
        // As on a device, a file that is no image decodes to no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val qr = Robolectric.buildActivity(QrActivity::class.java).setup().get()
        qr.findViewById<View>(R.id.button_select_photo).performClick()
        // The gallery result points at a temporary .jpg whose content is plain text, so no QR can
        // be read from it and the QR screen finishes.
        shadowOf(qr).receiveResult(shadowOf(qr).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(File.createTempFile("pick", ".jpg").apply { writeText("no image") })))
        assertTrue(qr.isFinishing)
    }

    @Test
    fun logoutGoesBackToTheStart() {
        val home = openHome()
        home.findViewById<View>(R.id.button_logout).performClick()
        // Confirming logout returns to MainActivity, finishes home, and makes the sink signalling
        // service the first service recorded as stopped.
        confirm(app.getString(R.string.button_confirm))
        home.nextIntent<MainActivity>()
        assertTrue(home.isFinishing)
        assertEquals(SinkSignallingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
