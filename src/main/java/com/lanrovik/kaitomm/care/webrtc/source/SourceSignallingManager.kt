/*
 * Connects a media source to a signalling server through two socket.io namespaces on one host:
 * /video carries WebRTC negotiation and meeting traffic, and /ros carries call requests, status
 * reports and profile or request pushes. startSocket creates both sockets and wires their events.
 * Incoming messages are routed by their "id" field to the single Listener set through setListener,
 * while the outgoing methods build JSONObject payloads and emit them on the socket that owns that
 * traffic. usePlatformTrustStore, if used, has to run before startSocket, since both sockets are
 * handed the shared opts when they are created. stop ends a session and clears both socket fields,
 * so a later startSocket builds new sockets.
 */
package com.lanrovik.kaitomm.care.webrtc.source

import android.content.Context
import android.widget.Toast
import com.lanrovik.kaitomm.care.BuildConfig
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import io.socket.engineio.client.EngineIOException
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription
import timber.log.Timber

/**
 * robotId identifies this device in every registration and outgoing message; videoId names its
 * single video feed in the register payload and in negotiation messages.
 */
class SourceSignallingManager(
    private val robotId: String,
    private var videoId: String,
) : SourceSignallingInterface {
    /**
     * Only one listener is held; callbacks that arrive while it is null are dropped, and
     * requestSource additionally logs an error.
     */
    private var listener: SourceSignallingInterface.Listener? = null
    /**
     * A null value is what tells startSocket to build a new /video socket; the event handlers read
     * this field rather than their local socket variable.
     */
    var videoSocket: Socket? = null
    var rosSocket: Socket? = null

    /**
     * Base URL from the build config; the namespace paths /video and /ros are appended to it.
     */
    private val baseServer = BuildConfig.SIGNALLING_HOST

    /**
     * One options object is shared by both namespaces, so the query and transport clients set on
     * it apply to /video and /ros alike.
     */
    private val opts = IO.Options()

    init {
        // forceNew makes each IO.socket call build its own Manager instead of reusing a cached one
        // for the same host; reconnection lets the client retry after drops without another
        // connect call.
        opts.forceNew = true
        opts.reconnection = true
    }

    /**
     * Replaces the socket transports with one OkHttp client that trusts the device's default
     * certificate authorities and sends WebSocket pings every 30 seconds.
     */
    fun usePlatformTrustStore() {
        try {
            // Socket transports use an OkHttp client backed by the platform trust store
            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory load the platform's default trust anchors; the
            // cast selects the KeyStore overload of init over the ManagerFactoryParameters one.
            trustManagerFactory.init(null as KeyStore?)
            val trustManagers = trustManagerFactory.trustManagers
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, trustManagers, null)

            // The same client serves WebSocket upgrades and HTTP polling requests, so both
            // transports get the same trust and ping settings.
            val client =
                OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.socketFactory, trustManagers[0] as X509TrustManager)
                    .pingInterval(30, TimeUnit.SECONDS)
                    .build()

            opts.webSocketFactory = client
            opts.callFactory = client
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: KeyManagementException) {
            e.printStackTrace()
        } catch (e: KeyStoreException) {
            e.printStackTrace()
        }
    }

    /**
     * Creates each namespace socket only when its field is null, so repeated calls reuse existing
     * sockets. callback receives "video" when the /video socket connects, or at once if that
     * socket already exists; it is never called for /ros.
     */
    fun startSocket(
        context: Context,
        callback: ((socketNamespace: String) -> Unit)? = null,
    ) {
        Timber.i("startSocket robotId: $robotId")
        // Sent as the handshake query on both namespaces; for example, robotId "r42" gives
        // username=r42.
        opts.query = "username=$robotId"

        try {
            if (videoSocket == null) {
                val socket: Socket? = IO.socket("$baseServer/video", opts)
                if (socket != null) {
                    // Handlers are attached before connect() so the first connect event reaches
                    // them.
                    socket.on(Socket.EVENT_CONNECT) {
                        Timber.i("event: EVENT_CONNECT namespace: /video id: ${videoSocket?.id()}")
                        // Registration runs each time this handler fires, so the server's record
                        // of this device is rebuilt on every connect.
                        sendRegister()
                        callback?.invoke("video")
                        listener?.onSocketConnected("video")
                        Timber.i("[SOCKET] socket/video id: ${videoSocket?.id()}, connected!!!")
                    }.on(Socket.EVENT_RECONNECT) {
                        Timber.i("event: EVENT_RECONNECT namespace: /video id: ${videoSocket?.id()}")
                    }.on(Socket.EVENT_DISCONNECT) {
                        Timber.i("event: EVENT_DISCONNECT namespace: /video id: ${videoSocket?.id()}")
                        listener?.onSocketDisconnected("video")
                    }.on(Socket.EVENT_CONNECT_ERROR) {
                        Timber.e("event: EVENT_CONNECT_ERROR namespace: /video id: ${videoSocket?.id()}")
                        // The error event can carry several arguments; for an EngineIOException
                        // its cause is logged rather than the wrapper itself.
                        for (e in it) {
                            if (e is EngineIOException) {
                                Timber.e("Errors :: ${e.cause}")
                            } else {
                                Timber.e("Errors :: $e")
                            }
                        }
                    }.on(Socket.EVENT_PING) {
                        Timber.v("event: EVENT_PING namespace: /video id: ${videoSocket?.id()}")
                    }.on("message") { onMessage(it) }
                        .on("meeting", onMeeting)
                    socket.connect()
                }
                // The field is set only after connect() has been called, so other code reads null
                // until this point.
                videoSocket = socket
            } else {
                Timber.i("[SOCKET] socket/video id: ${videoSocket?.id()}, already connected")
                callback?.invoke("video")
            }

            // Unlike /video, an existing /ros socket triggers no callback and no log.
            if (rosSocket == null) {
                val socket: Socket? = IO.socket("$baseServer/ros", opts)
                if (socket != null) {
                    socket.on(Socket.EVENT_CONNECT) {
                        Timber.i("event: EVENT_CONNECT namespace: /ros id: ${rosSocket?.id()}")
                        sendRosRegister()
                        listener?.onSocketConnected("ros")
                    }.on("profile_updated") {
                        listener?.onProfileUpdated()
                    }.on("request") {
                        // Only the first argument is passed on, or null when the event arrived
                        // without one.
                        val msg = if (it.isNotEmpty()) it[0] else null
                        listener?.onRequest(msg)
                    }
                    socket.connect()
                }
                rosSocket = socket
            }
        } catch (e: Exception) {
            Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Reconnects only the /video socket, and does nothing after stop has cleared it.
     */
    fun reconnectSocket() {
        videoSocket?.connect()
    }

    /**
     * Leaves the field set, so reconnectSocket and startSocket keep reusing this /video socket;
     * only stop nulls it, and /ros stays connected.
     */
    fun disconnectSocket() {
        videoSocket?.disconnect()
    }

    /**
     * Skipped without any log if the socket is not connected at the moment of the call.
     */
    private fun sendRegister() {
        if (videoSocket?.connected() == true) {
            val userData = KaitommTokenRepository.getUserData()
            val msg = JSONObject()
            msg.put("robotId", robotId)
            msg.put("robotType", "user")
            msg.put("robotName", userData.fullName)
            msg.put("username", userData.username)
            val videoMsg = JSONObject()
            videoMsg.put("videoId", videoId)
            videoMsg.put("active", false)
            videoMsg.put("device_type", "mobile_cam")
            val videoMsgList = JSONObject()
            // The videos map is keyed by videoId; for example, videoId "cam1" gives
            // "videos":{"cam1":{"videoId":"cam1","active":false,"device_type":"mobile_cam"}}.
            videoMsgList.put(videoId, videoMsg)
            msg.put("videos", videoMsgList)
            // Emitted as a JSON string, like the other /video messages, whereas /ros requests and
            // status go out as JSONObject values.
            videoSocket?.emit("register", msg.toString())
            Timber.i("[SOCKET] register | msg: $msg")
        }
    }

    private fun sendRosRegister() {
        if (rosSocket?.connected() == true) {
            val msg = JSONObject()
            msg.put("robotId", robotId)
            rosSocket?.emit("register", msg.toString())
        }
    }

    /**
     * Handles only a JSONObject first argument; its id selects the listener callback, and unknown
     * ids are ignored.
     */
    private val onMessage =
        { data: Array<Any> ->
            if (data[0] is JSONObject) {
                val jsonMessage = data[0] as JSONObject
                Timber.d("onMessage id: ${jsonMessage.getString("id")}")
                when (jsonMessage.getString("id")) {
                    "requestSource" -> {
                        // This is the only case that logs a missing listener; the other ids are
                        // dropped silently.
                        if (null == listener) {
                            Timber.e("requestSource but listener is null")
                        }
                        listener?.onRequestSource(jsonMessage)
                    }
                    "onIceCandidate" -> listener?.onIceCandidate(jsonMessage)
                    "sinkDisconnect" -> listener?.onSinkDisconnect(jsonMessage)
                    "stopSource" -> listener?.onStopSource(jsonMessage)
                    else -> {}
                }
            }
        }

    /**
     * Replaces any earlier listener; messages that arrived before this call are not replayed.
     */
    override fun setListener(listener: SourceSignallingInterface.Listener) {
        this.listener = listener
    }

    /**
     * Sends only the SDP text, not its type, addressed to the requesting peer's socket id.
     */
    override fun createAnswer(
        fromSocketId: String?,
        sessionDescription: SessionDescription,
    ) {
        val msg = JSONObject()
        msg.put("id", "responseReady")
        // JSONObject.put with a null value removes the key, so a null fromSocketId sends no "to"
        // field at all; the same holds in the other addressed messages.
        msg.put("to", fromSocketId)
        msg.put("videoId", videoId)
        msg.put("robotId", robotId)
        msg.put("sdpAnswer", sessionDescription.description)

        videoSocket?.emit("message", msg.toString())
    }

    override fun sendIceCandidate(
        fromSocketId: String?,
        iceCandidate: IceCandidate?,
    ) {
        val msg = JSONObject()
        msg.put("id", "iceCandidate")
        msg.put("to", fromSocketId)
        msg.put("robotId", robotId)
        msg.put("robotId", robotId)
        msg.put("videoId", videoId)
        val candidate = JSONObject()
        // With a null candidate all three values are null and are dropped, which leaves an empty
        // candidate object.
        candidate.put("candidate", iceCandidate?.sdp)
        candidate.put("sdpMLineIndex", iceCandidate?.sdpMLineIndex)
        candidate.put("sdpMid", iceCandidate?.sdpMid)
        msg.put("candidate", candidate)

        videoSocket?.emit("message", msg.toString())
    }

    /**
     * Uses its own serviceStopped event rather than message, carrying the same robotId and videoId
     * identifiers.
     */
    override fun serviceStopped() {
        val msg = JSONObject()
        msg.put("id", "serviceStopped")
        msg.put("robotId", robotId)
        msg.put("videoId", videoId)

        videoSocket?.emit("serviceStopped", msg.toString())
    }

    /**
     * Tells the requesting peer, addressed by socket id, that its request could not be served.
     */
    override fun responseError(fromSocketId: String?) {
        val msg = JSONObject()
        msg.put("id", "responseError")
        msg.put("to", fromSocketId)
        msg.put("robotId", robotId)
        msg.put("videoId", videoId)

        videoSocket?.emit("message", msg.toString())
    }

    /**
     * Tells the requesting peer that this source is already serving another session.
     */
    override fun sourceBusy(fromSocketId: String) {
        val msg = JSONObject()
        msg.put("id", "sourceBusy")
        msg.put("to", fromSocketId)
        msg.put("robotId", robotId)
        msg.put("videoId", videoId)

        videoSocket?.emit("message", msg.toString())
    }

    /**
     * Announces the stop before disconnecting, so the message is emitted while the /video socket
     * is still up.
     */
    override fun stop() {
        serviceStopped()
        videoSocket?.disconnect()
        rosSocket?.disconnect()
        // Clearing both fields makes the next startSocket create fresh sockets with fresh
        // handlers.
        videoSocket = null
        rosSocket = null
    }

    /**
     * Asks over /ros for a call in a project, with params level 1 and force set to this device's
     * own robotId.
     */
    override fun callSignal(project: String?) {
        val message = JSONObject()
        message.put("event", "call")
        message.put("robotId", robotId)
        message.put("project", project)

        val paramsJson = JSONObject()
        paramsJson.put("level", 1)
        paramsJson.put("force", robotId)
        message.put("params", paramsJson)

        // The JSONObject is emitted directly rather than as a string.
        rosSocket?.emit("request", message)
        Timber.i("[SOCKET] callSignal | request: $message")
    }

    /**
     * Same shape as callSignal, but params carries no force entry.
     */
    override fun cancelSignal(project: String?) {
        val message = JSONObject()
        message.put("event", "cancel")
        message.put("robotId", robotId)
        message.put("project", project)

        val paramsJson = JSONObject()
        paramsJson.put("level", 1)
        message.put("params", paramsJson)

        rosSocket?.emit("request", message)
        Timber.i("[SOCKET] cancelSignal | request: $message")
    }

    /**
     * Reports completion over /ros without a project field.
     */
    override fun sendCompleteSignal() {
        val message = JSONObject()
        message.put("event", "complete")
        message.put("robotId", robotId)

        val paramsJson = JSONObject()
        paramsJson.put("level", "1")
        message.put("params", paramsJson)

        rosSocket?.emit("request", message)
    }

    /**
     * field is nested under "fields" and tagged with type and this device's robotId.
     */
    override fun sendStatus(
        type: String,
        field: JSONObject,
    ) {
        val message = JSONObject()
        message.put("robotId", robotId)
        message.put("type", type)
        message.put("fields", field)

        rosSocket?.emit("status", message)
    }

    /**
     * Replies come back on the same meeting event and are routed by onMeeting, for example
     * joinRoomSuccess or joinRoomFailure.
     */
    override fun joinRoom(
        roomId: String?,
        project: String?,
    ) {
        val msg = JSONObject()
        msg.put("id", "joinRoom")
        msg.put("project", project)
        msg.put("roomId", roomId)
        videoSocket?.emit("meeting", msg.toString())
        Timber.i("[SOCKET] joinRoom | msg: $msg")
    }

    override fun rejoinRoom(
        roomId: String?,
        project: String?,
    ) {
        val msg = JSONObject()
        msg.put("id", "rejoinRoom")
        msg.put("project", project)
        msg.put("roomId", roomId)
        videoSocket?.emit("meeting", msg.toString())
        Timber.i("[SOCKET] rejoinRoom | msg: $msg")
    }

    /**
     * Carries only the room id, with no project.
     */
    override fun leaveRoom(roomId: String?) {
        val msg = JSONObject()
        msg.put("id", "leaveRoom")
        msg.put("roomId", roomId)
        videoSocket?.emit("meeting", msg.toString())
        Timber.i("[SOCKET] leaveRoom | msg: $msg")
    }

    /**
     * The robotId parameter shadows the property, so the message carries the id passed in by the
     * caller, not this device's own.
     */
    override fun startCalling(
        robotId: String,
        roomId: String,
    ) {
        val msg = JSONObject()
        msg.put("id", "startCall")
        msg.put("robotId", robotId)
        msg.put("roomId", roomId)
        videoSocket?.emit("meeting", msg.toString())
        Timber.i("[SOCKET] startCall | msg: $msg")
    }

    /**
     * This guard and the matching ones below check only that the socket was created, not that it
     * is connected.
     */
    override fun startGroupCall(project: String?) {
        if (videoSocket == null) {
            Timber.i("[SOCKET] acceptCall | socket does not connect!!!")
            return
        }

        val msg = JSONObject()
        msg.put("id", "startGroupCall")
        msg.put("project", project)
        videoSocket?.emit("meeting", msg.toString())
        Timber.i("[SOCKET] startGroupCall | msg: $msg")
    }

    override fun cancelGroupCall(
        roomId: String?,
        project: String?,
    ) {
        if (videoSocket == null) {
            Timber.i("[SOCKET] acceptCall | socket does not connect!!!")
            return
        }

        val msg = JSONObject()
        msg.put("id", "cancelGroupCall")
        msg.put("roomId", roomId)
        msg.put("project", project)
        videoSocket?.emit("meeting", msg.toString())
        Timber.i("[SOCKET] startGroupCall | msg: $msg")
    }

    override fun acceptCalling(
        roomId: String?,
        project: String?,
    ) {
        if (videoSocket == null) {
            Timber.i("[SOCKET] acceptCall | socket does not connect!!!")
            return
        }

        val msg = JSONObject()
        msg.put("id", "acceptCall")
        msg.put("roomId", roomId)
        msg.put("project", project)
        videoSocket?.emit("meeting", msg.toString())
        Timber.i("[SOCKET] acceptCall | msg: $msg")
    }

    override fun rejectCalling(
        roomId: String?,
        project: String?,
    ) {
        if (videoSocket == null) {
            Timber.i("[SOCKET] acceptCall | socket does not connect!!!")
            return
        }

        val msg = JSONObject()
        msg.put("id", "rejectCall")
        msg.put("roomId", roomId)
        msg.put("project", project)
        videoSocket?.emit("meeting", msg.toString())
        Timber.i("[SOCKET] rejectCall | msg: $msg")
    }

    /**
     * Routes meeting replies and pushes by id to listener callbacks. Some server ids map to
     * differently named callbacks, for example incomingCall to onStartCalling and userAcceptCall
     * to onAcceptCalling. A missing or non-JSONObject argument, or an unknown id, is ignored.
     */
    private val onMeeting =
        Emitter.Listener { args ->
            val msg = if (args.isNotEmpty()) args[0] else null

            if (msg is JSONObject) {
                val id = msg.getString("id")
                Timber.i("[SOCKET] on meeting , id: $id")
                Timber.i("[SOCKET] on meeting : $msg")

                when (id) {
                    "joinRoomSuccess" -> listener?.onJoinRoomSuccess(msg)
                    "rejoinRoomSuccess" -> listener?.onRejoinRoomSuccess(msg)
                    "joinRoomFailure" -> listener?.onJoinRoomFailure(msg)
                    "userJoinRoom" -> listener?.onUserJoinRoom(msg)
                    "userLeaveRoom" -> listener?.onUserLeaveRoom(msg)
                    "invite" -> listener?.onInvite(msg)
                    "closeRoom" -> listener?.onCloseRoom(msg)
                    "userAcceptCall" -> listener?.onAcceptCalling(msg)
                    "userRejectCall" -> listener?.onRejectCalling(msg)
                    "userCancelCall" -> listener?.onCancelCalling(msg)
                    "incomingCall" -> listener?.onStartCalling(msg)
                }
            }
        }
}
