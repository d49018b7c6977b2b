/*
 * Keeps one OkHttp web socket to the live chat host and speaks a JSON protocol whose frames are
 * told apart by their "msg" field. initConnection opens the socket, onOpen sends "connect", the
 * server's "connected" reply triggers login, and a login result without an error sets isConnected
 * and fires the one-shot callback. subscribe and subscribeNotifyUser send "sub" frames. Incoming
 * "changed" frames are parsed with Gson and handed either to the room listener as messages or to
 * the notification listener as room ids. Closing, closed and failure events clear isConnected, so
 * the next subscribe opens a fresh connection.
 */
package com.lanrovik.kaitomm.chat.rocketchat

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lanrovik.kaitomm.chat.BuildConfig
import com.lanrovik.kaitomm.chat.rocketchat.models.Message
import com.lanrovik.kaitomm.chat.rocketchat.models.StreamMessage
import com.lanrovik.kaitomm.chat.rocketchat.models.StreamNotificationMessage
import com.lanrovik.kaitomm.chat.rocketchat.repository.ChatRepository
import java.util.Random
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

class LiveChatManager : WebSocketListener() {
    companion object {
        /**
         * handleMessage recognises the login reply by finding this id in a "result" frame.
         */
        const val LOGIN_ID = "42"
        /**
         * Sent as the id of the connect frame; no reply is matched against it.
         */
        const val CONNECT_ID = "0"
    }

    private val baseUrl = BuildConfig.LIVE_CHAT_HOST
    private var webSocket: WebSocket? = null
    private var listener: LiveChatInterface.Listener? = null
    private var roomListener: LiveChatInterface.RoomListener? = null
    private var notifyUserListener: LiveChatInterface.NotifyUserListener? = null
    /**
     * One-shot: stored by initConnection and cleared right after it fires on a successful login,
     * so a later login reply does not repeat it.
     */
    private var callback: Callback? = null
    private var isConnected = false

    /**
     * Holds only the latest room subscription's id; each subscribe overwrites it, and unsubscribe
     * always sends this value.
     */
    private var uniqueId: String? = null // use for subscribe to room

    interface Callback {
        fun onConnected() {}
    }

    fun isConnect(): Boolean {
        return isConnected
    }

    fun initConnection(callback: Callback? = null) {
        Timber.i("[LiveChatManager] initial connection")

        // A read timeout of 0 disables OkHttp's read timeout, so an idle socket stays open; the
        // server's ping frames are answered in handleMessage.
        val webSocketClient = OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()

        // The connection opens asynchronously and this object receives its events, so the connect
        // frame is sent from onOpen rather than here.
        webSocket = webSocketClient.newWebSocket(
            Request.Builder()
                .url(baseUrl)
                .build(), this
        )
        // shutdown() still lets the already-submitted connect call run but refuses new work, so
        // this client serves only this socket.
        webSocketClient.dispatcher().executorService().shutdown()

        // A later initConnection replaces any callback that has not fired yet.
        this.callback = callback
    }

    /**
     * Builds a string of length characters, each drawn at random from the 36 lowercase letters and
     * digits; a length of 0 or less gives an empty string.
     */
    private fun getRandomString(length: Int): String {
        val characters = "0123456789qwertyuiopasdfghjklzxcvbnm"
        val random = Random()

        val text = StringBuilder(length)

        if (length > 0) {
            var i = 0
            // Works like a do-while: the length > 0 guard ensures the first character is appended
            // only when at least one is requested.
            while (true) {
                val index = random.nextInt(characters.length)
                text.append(characters[index])
                i++
                if (i >= length) break
            }
        }

        return text.toString()
    }

    /**
     * Sends the connect request:
     * {"msg": "connect","id": "0","version": "1","support": ["1"]}
     */
    private fun connect() {
        val version = JsonArray()
        version.add("1")

        val params = JsonObject().apply {
            addProperty("msg", "connect")
            addProperty("id", CONNECT_ID)
            addProperty("version", "1")
            add("support", version)
        }

        webSocket?.send(params.toString())
    }

    /**
     * Answers the server's keep-alive ping, which handleMessage routes here.
     */
    private fun sendPong() {
        val params = JsonObject().apply {
            addProperty("msg", "pong")
        }

        webSocket?.send(params.toString())
    }

    /**
     * Logs in with the stored auth token as resume token:
     * {"msg": "method","method": "login","id": "42","params": [{"resume": "..."}]}
     */
    private fun login() {
        // The reply to this frame is matched by LOGIN_ID in handleMessage, and only a reply
        // without "error" marks the session connected.
        val loginToken = JsonObject().apply {
            addProperty("resume", ChatRepository.getAuthToken())
        }

        val params = JsonArray().apply {
            add(loginToken)
        }

        val loginTokenMessage = JsonObject().apply {
            addProperty("msg", "method")
            addProperty("method", "login")
            addProperty("id", LOGIN_ID)
            add("params", params)
        }

        Timber.i("[LiveChatManager] LiveChat login")
        webSocket?.send(loginTokenMessage.toString())
    }

    fun subscribe(roomId: String, listener: LiveChatInterface.RoomListener? = null) {

        // When not connected, opens a new connection and re-enters subscribe from the callback
        // after login, so the sub frame goes out only once the socket is logged in. If login is
        // refused, the callback never fires and nothing is subscribed.
        if (!isConnected) {
            initConnection(callback = object : Callback {
                override fun onConnected() {
                    subscribe(roomId, listener)
                }
            })
            return
        }

        // A new 8-character id is made for each subscription and kept so that unsubscribe can name
        // it.
        uniqueId = getRandomString(8) // rquired for unscribe to room

        val params = JsonArray().apply {
            add(roomId)
            add(false)
        }

        val subscribeMessage = JsonObject().apply {
            addProperty("msg", "sub")
            addProperty("id", uniqueId)
            addProperty("name", "stream-room-messages")
            add("params", params)
        }

        Timber.i("[LiveChatManager] LiveChat subscribe: $subscribeMessage")
        webSocket?.send(subscribeMessage.toString())

        // The room listener holds a single value: a later subscribe replaces it, and all
        // room-message frames go to whichever listener is current.
        roomListener = listener
    }

    /**
     * Unlike subscribe, this does not check isConnected. It uses userId as the sub id, and the
     * stream parameter is "<userId>/notification", which handleMessage matches by the eventName
     * suffix; for userId "u1" the params are ["u1/notification", false].
     */
    fun subscribeNotifyUser(userId: String) {
        val params = JsonArray().apply {
            add("$userId/notification")
            add(false)
        }

        val subscribeMessage = JsonObject().apply {
            addProperty("msg", "sub")
            addProperty("id", userId)
            addProperty("name", "stream-notify-user")
            add("params", params)
        }

        Timber.i("[LiveChatManager] LiveChat subscribe: $subscribeMessage")
        webSocket?.send(subscribeMessage.toString())
    }

    /**
     * Example method
     *
     *  // request
     *  {"msg":"unsub","id":"id"}
     *
     */
    fun unsubscribe(roomId: String) {
        // roomId is not used: the frame names the id from the latest subscribe, and the room
        // listener is then cleared.
        val unSubscribeMessage = JsonObject().apply {
            addProperty("msg", "unsub")
            addProperty("id", uniqueId)
        }

        Timber.i("[LiveChatManager] LiveChat subscribe: $unSubscribeMessage")
        webSocket?.send(unSubscribeMessage.toString())

        roomListener = null
    }

    /**
     * Sets only the notification listener; the room listener comes from subscribe.
     */
    fun setListener(listener: LiveChatInterface.NotifyUserListener?) {
        notifyUserListener = listener
    }

    private fun handleMessage(message: String) {
        try {
            val jsonMessage = JSONObject(message)
            // optString returns "" for a missing field, so frames without "msg", or with an
            // unknown value, are ignored.
            when (jsonMessage.optString("msg")) {
                "connected" -> login()
                "ping" -> sendPong()
                "result" -> {
                    // Only the login reply is acted on; results carrying any other id are ignored.
                    when (jsonMessage.optString("id")) {
                        // A refused login (an "error" in the result) leaves the session unconnected.
                        LOGIN_ID -> if (!jsonMessage.has("error")) {
                            isConnected = true
                            listener?.onConnected()
                            callback?.let {
                                it.onConnected()
                                callback = null
                            }
                        }
                    }
                }
                "changed" -> {
                    val collection = jsonMessage.optString("collection")
                    if (collection == "stream-room-messages") {
                        try {
                            // Parses the whole frame again into a StreamMessage. Every arg is
                            // converted before any is dispatched, so if one conversion throws, the
                            // catch drops the entire frame and nothing from it reaches the
                            // listener.
                            val message =
                                Gson().fromJson(message, StreamMessage::class.java)

                            val tempMessages = mutableListOf<Message>()
                            message?.fields?.args?.forEach {
                                tempMessages.add(it.toMessage())
                            }

                            for (tempMessage in tempMessages) {
                                roomListener?.onMessage(tempMessage)
                            }

                        } catch (e: Exception) {
                            Timber.e(e)
                        }

                    }
                    if (collection == "stream-notify-user") {
                        try {
                            // A missing "fields" or "eventName" gives "", which fails the suffix
                            // test; a name like "u1/notification" passes it.
                            val eventName = jsonMessage.optJSONObject("fields")?.optString("eventName") ?: ""

                            if (eventName.endsWith("/notification")) {
                                // These returns leave handleMessage entirely when Gson yields null
                                // or no args are present.
                                val message =
                                    Gson().fromJson(message, StreamNotificationMessage::class.java)?: return

                                val args = message.fields?.args?: return

                                for (arg in args) {
                                    // Args without a payload room id are skipped; each remaining
                                    // arg calls the listener once, so a frame with two args
                                    // notifies twice.
                                    val roomId = arg.payload?.roomId ?: continue
                                    notifyUserListener?.onMessage(roomId)
                                }
                            }
                        } catch (e: Exception) {
                            Timber.e(e)
                        }

                    }
                }

            }

        } catch (e: JSONException) {
            // Malformed JSON is logged and dropped; Gson and conversion errors are caught by the
            // inner blocks instead.
            Timber.e(e)
        }
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        super.onOpen(webSocket, response)
        Timber.i("[LiveChatManager] LiveChat onOpen")
        // Opening the socket starts the handshake; login follows only after the server answers
        // "connected".
        connect()
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        super.onClosing(webSocket, code, reason)
        Timber.i("[LiveChatManager] LiveChat onClosing")
        // Cleared as soon as closing begins, so a subscribe made during shutdown reconnects
        // instead of sending on a closing socket.
        isConnected = false
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        super.onClosed(webSocket, code, reason)
        Timber.i("[LiveChatManager] LiveChat onClosed")
        listener?.onDisconnected()
        isConnected = false
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        super.onMessage(webSocket, text)
        Timber.i("[LiveChatManager] LiveChat onMessage, text: $text")
        handleMessage(text)
    }

    /**
     * Binary frames are not processed.
     */
    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        super.onMessage(webSocket, bytes)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        super.onFailure(webSocket, t, response)
        Timber.i("[LiveChatManager] LiveChat onFailure, response: ${response?.message()}")
        // A failure only clears the flag without notifying the listener; the next subscribe opens
        // a new connection.
        isConnected = false
    }

}
