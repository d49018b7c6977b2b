/*
 * Robolectric tests that run the patient's side of chat (the chat screen, the live chat service
 * and the app's chat HTTP client) against a stub server started afresh before each test. setUp
 * creates a nurse and a group holding her and the patient, logs both into chat, and starts the
 * chat service as the patient, who stays the user the app acts for. The nurse's side is raw HTTP
 * posts carrying her own chat credentials, so her messages reach the screen through the server.
 * Screen checks read the list's laid-out child rows, which is why tests scroll before looking for
 * the oldest or newest message.
 */
package com.lanrovik.kaitomm.chat

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.lanrovik.kaitomm.care.MainActivity
import com.lanrovik.kaitomm.care.data.datasource.RemoteManager
import com.lanrovik.kaitomm.care.data.models.ChatLoginResponse
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.nextIntent
import com.lanrovik.kaitomm.care.startServers
import com.lanrovik.kaitomm.care.ui.group
import com.lanrovik.kaitomm.care.ui.nurse
import com.lanrovik.kaitomm.care.ui.texts
import com.lanrovik.kaitomm.care.boundService
import com.lanrovik.kaitomm.care.HttpLog
import com.lanrovik.kaitomm.care.playerThreads
import com.lanrovik.kaitomm.care.waitFor
import com.lanrovik.kaitomm.chat.image.SaveImageActivity
import com.lanrovik.kaitomm.chat.rocketchat.LiveChatService
import com.lanrovik.kaitomm.chat.rocketchat.datasource.ChatRemoteManager
import com.lanrovik.kaitomm.chat.rocketchat.models.LoginRequest
import com.lanrovik.kaitomm.chat.rocketchat.models.SendMessageRequest
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.server.StubState
import java.io.File

/**
 * A home patient's chat with the nurses of her group, against the chat server's replacement.
 */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val patient = "0899999999"
    private val nurse = "0811111111"
    private lateinit var server: StubState
    private lateinit var patientChat: ChatLoginResponse
    private lateinit var nurseChat: ChatLoginResponse
    /**
     * The group id, a dash and the patient's number; the same id is handed to the chat screen and
     * used to look up the stub's messages and streams.
     */
    private lateinit var roomId: String
    private lateinit var service: LiveChatService

    /**
     * chatLogin() takes no credentials, so the token set just before it decides who logs in; the
     * !! fails setup at once when no body comes back.
     */
    private fun chatLogin(token: String): ChatLoginResponse {
        KaitommTokenRepository.setToken(token)
        return RemoteManager.getInstance().service.chatLogin().execute().body()!!
    }

    @Before
    fun setUp() {
        server = startServers()
        val nurseToken = server.nurse(nurse, "Nida")["token"].asString
        roomId = server.group("Kaitomm Hospital>Internal Medicine>Ward 5",
            Triple(nurse, "approved", nurse), Triple(patient, "approved", nurse))["_id"].asString + "-" + patient
        // The nurse logs in first, so the repository is left holding the patient's token and the
        // app's later calls are the patient's.
        nurseChat = chatLogin(nurseToken)
        patientChat = chatLogin(server.users[patient]!!["token"].asString)
        service = boundService()
        service.onStartCommand(Intent("action.CHAT_START")
            .putExtra("userId", patientChat.userId).putExtra("authToken", patientChat.authToken), 0, 1)
        // Granted up front, so saving the nurse's picture and video below is not held at a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * The nurse writes in the room, from her own app.
     */
    private fun nurseSends(body: RequestBody, path: String = "chat.sendMessage") {
        // A fresh OkHttpClient, apart from the app's client and its token, makes the post the
        // nurse's alone. Its status is not checked, so a refused post only shows as a later wait
        // failing.
        OkHttpClient().newCall(Request.Builder().url("${BuildConfig.CHAT_HOST}/api/v1/$path")
            .header("X-User-Id", nurseChat.userId!!).header("X-Auth-Token", nurseChat.authToken!!)
            .post(body).build()).execute().close()
    }

    /**
     * The text goes into the JSON as it stands, so it must hold no quote or backslash.
     */
    private fun nurseSays(text: String) = nurseSends(RequestBody.create(MediaType.parse("application/json"),
        """{"message":{"rid":"$roomId","msg":"$text"}}"""))

    /**
     * Uploads 64 bytes, 0 to 63, with empty msg and description; the download check below expects
     * exactly this length.
     */
    private fun nurseUploads(name: String, type: String) = nurseSends(MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("file", name, RequestBody.create(MediaType.parse(type), ByteArray(64) { it.toByte() }))
        .addFormDataPart("msg", "").addFormDataPart("description", "").build(), "rooms.upload/$roomId")

    /**
     * The room's chat, open once the chat server holds its subscription to the room.
     */
    private fun openChat(intent: Intent = Intent(app, ChatActivity::class.java)): ActivityController<ChatActivity> =
        Robolectric.buildActivity(ChatActivity::class.java, intent.putExtra(ChatActivity.EXTRA_ROOM_ID, roomId)
            .putExtra(ChatActivity.EXTRA_ROOM_TITLE, "Ward 5").putExtra(ChatActivity.EXTRA_ENABLE_CLEAN_HISTORY, true)).setup()
            .also { waitFor { server.chatStreams[patient]?.contains(roomId) == true } }

    private fun ChatActivity.rows() = messagesList!!.let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    /**
     * Looks only at laid-out rows, so a message scrolled out of view is never found here, even
     * when the adapter holds it.
     */
    private fun ChatActivity.row(text: String): View {
        waitFor { rows().any { texts(it).contains(text) } }
        return rows().first { texts(it).contains(text) }
    }

    @Test
    fun historyComesAHundredAtATimeAndNewMessagesArriveLive() {
        // 150 messages already in the room, more than one page of history.
        repeat(150) { nurseSays("message $it") }
        val chat = openChat().get()
        waitFor { chat.messagesAdapter!!.itemCount == 100 }

        // The list is laid out newest at the bottom, so position 99 is the oldest loaded message;
        // reaching it makes the list ask for page 1 with 100 held, and the remaining 50 bring the
        // count to 150.
        chat.messagesList!!.scrollToPosition(99)
        waitFor { chat.messagesAdapter!!.itemCount == 150 }

        nurseSays("are you awake?")
        chat.messagesList!!.scrollToPosition(0)
        chat.row("are you awake?")
        // 150 history messages plus one live message: the live one is added once and history is
        // not loaded twice.
        assertEquals(151, chat.messagesAdapter!!.itemCount)
    }

    @Test
    fun patientSendsTextAndPicturesAndUsesTheNursesMessages() {
        val chat = openChat().get()
        waitFor { chat.findViewById<View>(R.id.layout_loading).visibility != View.VISIBLE }

        // A text, sent and back over the room's subscription.
        chat.findViewById<EditText>(R.id.edit_message).setText("I feel better")
        chat.findViewById<View>(R.id.button_send).performClick()
        assertTrue(texts(chat.row("I feel better")).contains("Kiosk Patient"))

        // Long-pressed, a text is copied.
        chat.row("I feel better").performLongClick()
        // In the stub adapter a long press does anything only once the screen has enabled
        // selection mode; the copy is checked on the system clipboard.
        assertEquals("I feel better", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        // The nurse's picture opens full screen and is saved.
        nurseUploads("wound.jpg", "image/jpeg")
        waitFor { chat.rows().any { it.findViewById<ImageView>(R.id.image) != null } }
        chat.rows().first { it.findViewById<View>(R.id.image) != null }.findViewById<View>(R.id.image).performClick()
        val save = Robolectric.buildActivity(SaveImageActivity::class.java, chat.nextIntent<SaveImageActivity>()).setup().get()
        // A picture that can't be had first: nothing is saved, and the app goes on.
        Robolectric.buildActivity(SaveImageActivity::class.java, Intent().putExtra(SaveImageActivity.EXTRA_URL_IMAGE,
            "${BuildConfig.CHAT_FILE_HOST}/file-upload/gone.jpg")).setup().get().findViewById<View>(R.id.saveImage).performClick()
        save.findViewById<View>(R.id.saveImage).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "บันทึกรูปสำเร็จ" }
        // Drains every activity started so far (generateSequence stops at the first null); none
        // may carry the crash extra.
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.hasExtra(MainActivity.EXTRA_CRASH) })

        // The nurse's video plays and is downloaded.
        nurseUploads("exercise.mp4", "video/mp4")
        // Three items: the patient's text, the picture and the video.
        waitFor { chat.messagesAdapter!!.itemCount == 3 }
        chat.messagesList!!.scrollToPosition(0)
        waitFor { chat.rows().first().findViewById<View>(R.id.image) != null }
        chat.rows().first().findViewById<View>(R.id.image).performClick()
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.video_layout).visibility)
        chat.findViewById<View>(R.id.download_video_button).performClick()
        waitFor { ShadowToast.showedToast("Download Completed") }
        // The downloaded file must hold the 64 bytes the nurse uploaded.
        waitFor { File(app.getExternalFilesDir("DCIM/Kaitomm Care"), "exercise.mp4").length() == 64L }

        // The history is cleaned.
        chat.findViewById<View>(R.id.button_clean_history).performClick()
        waitFor { chat.messagesAdapter!!.itemCount == 0 && server.chatMessages[roomId]!!.isEmpty() }
    }

    @Test
    fun openNamesTheRoomAndItsPlayerGoesWithTheScreenAndARoomRefusedStopsLoading() {
        // Threads alive before the screen opens, so the player's own threads can be told apart.
        val before = playerThreads()
        val home = Robolectric.buildActivity(Activity::class.java).setup().get()
        ChatActivity().open(home, roomId)
        val chat = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        waitFor { server.chatStreams[patient]?.contains(roomId) == true }
        val player = playerThreads() - before
        chat.destroy()
        // At least one player thread must have existed, and all must end once the screen is
        // destroyed.
        waitFor { player.isNotEmpty() && player.none { it.isAlive } }

        val refused = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(app, ChatActivity::class.java).putExtra(ChatActivity.EXTRA_ROOM_ID, "gone")).setup().get()
        // Runs the main looper's pending work, so the refused room's answer reaches the screen.
        shadowOf(Looper.getMainLooper()).idle()
        waitFor { refused.findViewById<View>(R.id.layout_loading).visibility != View.VISIBLE }
    }

    @Test
    fun aPictureTakenForTheChatIsSent() {
        // This action makes the screen start a picture capture for a result as it opens.
        val chat = openChat(Intent("action.SEND_CAPTURE_TO_CHAT", null, app, ChatActivity::class.java)).get()
        waitFor { shadowOf(chat).peekNextStartedActivityForResult() != null }
        val capture = shadowOf(chat).nextStartedActivityForResult.intent
        // Answers the capture with an 8 by 8 bitmap in the data extra, the shape of a camera
        // thumbnail result.
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK,
            Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        waitFor { server.chatMessages[roomId]!!.any { it.has("file") } }
    }

    @Test
    fun chatServiceLogsInAndSavesThePushToken() {
        waitFor { service.onBind(Intent()).let { (it as LiveChatService.LocalBinder).getManager()!!.isConnect() } }
        service.onStartCommand(Intent("action.CHAT_SAVE_PUSH_TOKEN").putExtra("pushToken", "device-token"), 0, 2)
        waitFor { server.chatPushTokens.values.any { it["token"].asJsonObject["gcm"].asString == "device-token" } }

        // Credentials the server refuses don't count as connected.
        val refused = Robolectric.buildService(LiveChatService::class.java).create().get()
        refused.onStartCommand(Intent("action.CHAT_START").putExtra("userId", patientChat.userId)
            .putExtra("authToken", "expired"), 0, 1)
        // Nothing marks a refused login, so the check waits a fixed half second before asking.
        Thread.sleep(500)
        assertFalse((refused.onBind(Intent()) as LiveChatService.LocalBinder).getManager()!!.isConnect())
    }

    @Test
    fun aMessageWhoseAnswerIsLostIsNotSentTwice() {
        // The stub stores this request's message but drops its answer.
        server.chatAnswerLost = "POST chat.sendMessage"
        // The lost answer may surface as an exception; runCatching keeps it from failing the test.
        runCatching { ChatRemoteManager.getInstance().getService()
            .sendMessage(SendMessageRequest(SendMessageRequest.Content(roomId, "once"))).execute() }
        // Exactly one stored message shows the client did not repeat the post.
        assertEquals(1, server.chatMessages[roomId]!!.size)
    }

    @Test
    fun theChatLogHoldsNoPasswordNorToken() {
        val http = HttpLog()
        try {
            ChatRemoteManager.getInstance().getService().login(LoginRequest(patient, "my-password")).execute()
        } finally {
            // Closed in finally, so capture stops even when the login throws.
            http.close()
        }
        val log = http.lines.joinToString("\n")
        assertTrue(log.contains("/api/v1/login"))
        // Neither the password sent nor the patient's chat token from setUp may appear.
        assertFalse(log.contains("my-password") || log.contains(patientChat.authToken!!))
    }
}
