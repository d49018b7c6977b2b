/*
 * Keeps one signalling connection per service for this device and relays its traffic between
 * socket-driven events and the app's screens. Start intents and screen on/off broadcasts drive the
 * outgoing side: they create or reuse a SourceSignallingManager, connect or stop it, or send call
 * requests. Events from the manager arrive through the Listener callbacks and are fanned out as
 * local broadcasts, to the one bound listener, or to both. The state field tracks where a request
 * or session stands: binding a listener moves it to RUNNING, unbinding or cancelling returns it to
 * IDLE. Incoming "call" events for this robot also raise a notification that opens the connecting
 * or incoming screen.
 */
package com.lanrovik.kaitomm.care.webrtc.source

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Camera
import android.media.MediaPlayer
import android.os.Binder
import android.os.IBinder

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson

import com.lanrovik.kaitomm.care.NotificationManager
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.models.CallQueuesModel
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.ui.incoming.ConnectingActivity
import com.lanrovik.kaitomm.care.ui.incoming.IncomingActivity
import com.lanrovik.kaitomm.care.webrtc.source.SourceSignallingInterface.Listener

import kotlinx.coroutines.delay

import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

import timber.log.Timber

/**
 * Acts as both the Listener the manager reports to and the SourceSignallingInterface clients call,
 * so each side only talks to this service.
 */
class SourceSignallingService : Service(), Listener, SourceSignallingInterface, LifecycleObserver {
    /**
     * IDLE means no request or session, REQUEST follows an outgoing call request, and RUNNING
     * means a listener is bound.
     */
    enum class State {
        IDLE, REQUEST, PREPARE, RUNNING
    }

    private val binder: Binder = LocalBinder()

    /**
     * Null until the first connectSocket and again after onDestroy; while null, every forwarded
     * call is silently skipped.
     */
    private var signallingManager: SourceSignallingManager? = null
    /**
     * Only one bound listener is kept; setting a new one replaces the previous one.
     */
    private var localListener: Listener? = null
    private var localBroadcastManager: LocalBroadcastManager? = null
    private var isAppInForeground = false

    private var fromSocketId: String? = null

    internal val doctorCallMediaPlayer by lazy { MediaPlayer.create(this, R.raw.doctor_call) }

    /**
     * Read from the repository on first use, so the first connectSocket or onRequest fixes these
     * ids for the service's lifetime.
     */
    private val robotId by lazy { KaitommTokenRepository.getRobotId() }
    private val videoId by lazy { KaitommTokenRepository.getVideoId() }

    /**
     * Logs every transition, including repeated sets to the same value.
     */
    internal var state = State.IDLE
        set(value) {
            Timber.d("current state: $field new state: $value")
            // Entering IDLE drops the remembered peer socket id, so a later session cannot reuse a
            // stale one.
            if (value == State.IDLE) {
                fromSocketId = null
            }
            field = value
        }

    /**
     * The state follows the listener: a non-null listener gives RUNNING and null gives IDLE,
     * overriding whatever REQUEST or IDLE value came before.
     */
    private fun setLocalListener(value: Listener?) {
        state = when (value) {
            null -> State.IDLE
            else -> State.RUNNING
        }
        localListener = value
    }

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    /**
     * Clears the listener and resets state to IDLE; returning true asks the system to call
     * onRebind instead of onBind when clients bind again.
     */
    override fun onUnbind(intent: Intent): Boolean {
        setLocalListener(null)
        return true
    }

    private val notificationManager by lazy { NotificationManager(this@SourceSignallingService) }

    override fun onCreate() {
        super.onCreate()

        // Registers the ON_START and ON_STOP handlers below, so the service hears when the whole
        // app enters or leaves the foreground.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        localBroadcastManager = LocalBroadcastManager.getInstance(this)

        // Screen on and off broadcasts reach only receivers registered at runtime, so this must
        // happen here, and it is undone in onDestroy.
        registerReceiver(broadcastReceiver, IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
        })
    }

    /**
     * A restart with a null intent matches no branch and only returns the restart mode. The
     * manager calls are skipped if no socket was started, but the state is still changed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Timber.i("action: ${intent?.action}")
        when (intent?.action) {
            "action.START_SOCKET" -> connectSocket()
            "action.STOP_SOCKET" -> {
                signallingManager?.stop()
            }
            "action.START_GROUP_CALL" -> {
                val project = intent.getStringExtra("project")
                signallingManager?.startGroupCall(project)
                // Starting a group call clears any pending single request, so the state goes back
                // to IDLE.
                state = State.IDLE
            }
            "action.REQUEST" -> {
                val project = intent.getStringExtra("project")
                signallingManager?.callSignal(project)
                state = State.REQUEST
            }
            "action.CANCEL_REQUEST" -> {
                val project = intent.getStringExtra("project")
                signallingManager?.cancelSignal(project)
                state = State.IDLE
            }
            "action.STOP_SERVICE" -> {
                stopSelf()
            }
        }
        // Asks the system to recreate the service after it is killed, without promising that the
        // last intent is redelivered.
        return START_STICKY_COMPATIBILITY
    }

    /**
     * Stops and drops the manager so a later connectSocket builds a new one, then removes the
     * screen receiver added in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()

        signallingManager?.stop()
        signallingManager = null

        unregisterReceiver(broadcastReceiver)

        Timber.d("onDestroy")
    }

    /**
     * Builds the manager only once and reuses it on later calls, such as each screen-on.
     * startSocket runs on every call, and callback, if given, runs from its completion lambda.
     */
    fun connectSocket(callback: (() -> Unit)? = null) {
        Timber.i("[SignalingService] connecting to socket/video...")
        if (null == signallingManager) {
            signallingManager = SourceSignallingManager(
                robotId,
                videoId
            ).apply {
                setListener(this@SourceSignallingService)
            }
        }

        // Passes this service as the Context the manager uses to open the socket.
        signallingManager?.startSocket(context = this) {
            callback?.invoke()
        }
    }

    fun reconnectSocket() {
        signallingManager?.reconnectSocket()
    }

    fun disconnectSocket() {
        signallingManager?.disconnectSocket()
    }

    private fun isCameraAvailable(): Boolean {
        var camera: Camera? = null
        var isCameraAvailable = true
        try {
            camera = Camera.open()
        } catch (exception: Exception) {
            isCameraAvailable = false
        }
        camera?.release()
        return isCameraAvailable
    }

    private suspend fun playDoctorCallAfterDelay() {
        delay(1500)
        doctorCallMediaPlayer.start()
    }

    private suspend fun resetStateAfterTimeout(timeoutDelay: Long) {
        delay(timeoutDelay)
        if (state == State.PREPARE) {
            Timber.e("CctvActivity not start within $timeoutDelay millis")
            state = State.IDLE
        }
    }

    private fun showServiceForeground() {
        // No foreground notification is shown
    }

    /**
     * Removes foreground status and its notification while the app itself is visible.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onForegroundStart() {
        isAppInForeground = true
        stopForeground(true)
        Timber.d("onForegroundStart")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onForegroundStop() {
        isAppInForeground = false
        showServiceForeground()
        Timber.d("onForegroundStop")
    }

    /**
     * Binding clients register here; the listener then receives socket, request, ICE, stop and
     * sink events.
     */
    override fun setListener(listener: Listener) {
        setLocalListener(listener)
    }

    /**
     * These outgoing operations pass straight to the manager, in the same order the caller makes
     * them. stop() keeps the manager instance, so a later connectSocket restarts the same object.
     */
    override fun createAnswer(fromSocketId: String?, sessionDescription: SessionDescription) {
        signallingManager?.createAnswer(fromSocketId, sessionDescription)
    }

    override fun sendIceCandidate(fromSocketId: String?, iceCandidate: IceCandidate?) {
        signallingManager?.sendIceCandidate(fromSocketId, iceCandidate)
    }

    override fun serviceStopped() {
        signallingManager?.serviceStopped()
    }

    override fun responseError(fromSocketId: String?) {
        signallingManager?.responseError(fromSocketId)
    }

    override fun sourceBusy(fromSocketId: String) {
        signallingManager?.sourceBusy(fromSocketId)
    }

    override fun stop() {
        signallingManager?.stop()
    }

    override fun callSignal(project: String?) {
        signallingManager?.callSignal(project)
    }

    override fun cancelSignal(project: String?) {
        signallingManager?.cancelSignal(project)
    }

    override fun sendCompleteSignal() {
        signallingManager?.sendCompleteSignal()
    }

    override fun sendStatus(type: String, field: JSONObject) {
        signallingManager?.sendStatus(type, field)
    }

    override fun joinRoom(roomId: String?, project: String?) {
        signallingManager?.joinRoom(roomId, project)
    }

    override fun rejoinRoom(roomId: String?, project: String?) {
        signallingManager?.rejoinRoom(roomId, project)
    }

    override fun leaveRoom(roomId: String?) {
        signallingManager?.leaveRoom(roomId)
    }

    override fun startCalling(robotId: String, roomId: String) {
        signallingManager?.startCalling(robotId, roomId)
    }

    override fun startGroupCall(project: String?) {
        signallingManager?.startGroupCall(project)
    }

    override fun cancelGroupCall(roomId: String?, project: String?) {
        signallingManager?.cancelGroupCall(roomId, project)
    }

    override fun acceptCalling(roomId: String?, project: String?) {
        signallingManager?.acceptCalling(roomId, project)
    }

    override fun rejectCalling(roomId: String?, project: String?) {
        signallingManager?.rejectCalling(roomId, project)
    }

    /**
     * Connection changes go both to local broadcast receivers and to the bound listener, if any.
     */
    override fun onSocketConnected(namespace: String) {
        localBroadcastManager?.sendBroadcast(
            Intent("action.SOCKET_CONNECTED").putExtra("namespace", namespace)
        )
        localListener?.onSocketConnected(namespace)
    }

    override fun onSocketDisconnected(namespace: String) {
        super.onSocketDisconnected(namespace)
        localBroadcastManager?.sendBroadcast(
            Intent("action.SOCKET_DISCONNECTED").putExtra("namespace", namespace)
        )
        localListener?.onSocketDisconnected(namespace)
    }

    /**
     * The raw request is broadcast as a JSON string and also handed to the listener as the
     * original JSONObject.
     */
    override fun onRequestSource(data: JSONObject) {
        Timber.i("[SourceSignalingService] onRequestSource state: ${state}")
        val from = data["from"] as String
        localBroadcastManager?.sendBroadcast(
            Intent("action.SOCKET_REQUESTED_SOURCE").putExtra("data", data.toString())
        )
        localListener?.onRequestSource(data)
    }

    /**
     * ICE, stop and sink-disconnect events go only to the bound listener and are lost if none is
     * bound.
     */
    override fun onIceCandidate(data: JSONObject) {
        localListener?.onIceCandidate(data)
    }

    override fun onStopSource(data: JSONObject) {
        localListener?.onStopSource(data)
    }

    override fun onSinkDisconnect(data: JSONObject) {
        localListener?.onSinkDisconnect(data)
    }

    /**
     * Carries no extras; receivers only learn that the profile changed.
     */
    override fun onProfileUpdated() {
        localBroadcastManager?.sendBroadcast(Intent("action.SOCKET_PROFILE_UPDATED"))
    }

    /**
     * Every message is broadcast first, with the extra added only when non-null. Only then is it
     * checked for a call to notify.
     */
    override fun onRequest(message: Any?) {
        super.onRequest(message)
        localBroadcastManager?.sendBroadcast(
            Intent("action.SOCKET_REQUESTED").apply {
                if (message != null) {
                    putExtra("message", message.toString())
                }
            }
        )
        // A new call for this device: its own request waits for a nurse on the connecting screen,
        // a nurse's call rings on the incoming screen.
        val call = Gson().fromJson(message?.toString() ?: "{}", CallQueuesModel::class.java)
        // A null message parses as "{}", leaving event null, so no notification is sent. A call
        // already marked served is ignored.
        if (call.event == "call" && call.robotId == robotId && call.params?.served != true) {
            // With robotId "R1", force "R1" means this device asked for the call, so it opens
            // ConnectingActivity; force "R2" or null opens IncomingActivity.
            val own = call.params?.force == robotId
            // A missing jobId is sent as 0. FLAG_ACTIVITY_NEW_TASK is needed to start an activity
            // from a service context.
            val callIntent = Intent(this, if (own) ConnectingActivity::class.java else IncomingActivity::class.java)
                .putExtra("robotId", call.robotId).putExtra("jobId", call.jobId ?: 0).putExtra("project", call.project)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The same intent is passed for both intent arguments. Own calls show the project and
            // nurse calls show the username, each falling back to "".
            if (own) notificationManager.sendCallingNotification(getString(R.string.call_requesting), call.project ?: "", callIntent, callIntent)
            else notificationManager.sendIncomingCallNotification(getString(R.string.call_incoming), call.username ?: "", callIntent, callIntent)
        }
    }

    /**
     * Call, room and invite events are only broadcast with their JSON as a string; the bound
     * listener does not receive them.
     */
    override fun onStartCalling(data: JSONObject) {
        localBroadcastManager?.sendBroadcast(
            Intent("action.INCOMING_CALL").putExtra("data", data.toString())
        )
    }

    override fun onAcceptCalling(data: JSONObject) {
        localBroadcastManager?.sendBroadcast(
            Intent("action.USER_ACCEPT_CALL").putExtra("data", data.toString())
        )
    }

    override fun onRejectCalling(data: JSONObject) {
        localBroadcastManager?.sendBroadcast(
            Intent("action.USER_REJECT_CALL").putExtra("data", data.toString())
        )
    }

    override fun onCancelCalling(data: JSONObject) {
        localBroadcastManager?.sendBroadcast(
            Intent("action.USER_CANCEL_CALL").putExtra("data", data.toString())
        )
    }

    override fun onJoinRoomSuccess(data: JSONObject) {
        localBroadcastManager?.sendBroadcast(
            Intent("action.JOIN_ROOM_SUCCESS").putExtra("data", data.toString())
        )
    }

    override fun onRejoinRoomSuccess(data: JSONObject) {
        localBroadcastManager?.sendBroadcast(
            Intent("action.REJOIN_ROOM_SUCCESS").putExtra("data", data.toString())
        )
    }

    override fun onJoinRoomFailure(data: JSONObject) {
        localBroadcastManager?.sendBroadcast(
            Intent("action.JOIN_ROOM_FAILURE").putExtra("data", data.toString())
        )
    }

    override fun onUserJoinRoom(data: JSONObject) {
        localBroadcastManager?.sendBroadcast(
            Intent("action.USER_JOIN_ROOM").putExtra("data", data.toString())
        )
    }

    override fun onUserLeaveRoom(data: JSONObject) {
        localBroadcastManager?.sendBroadcast(
            Intent("action.USER_LEAVE_ROOM").putExtra("data", data.toString())
        )
    }

    override fun onInvite(data: JSONObject) {
        localBroadcastManager?.sendBroadcast(
            Intent("action.INVITE").putExtra("data", data.toString())
        )
    }

    override fun onCloseRoom(data: JSONObject) {
        localBroadcastManager?.sendBroadcast(
            Intent("action.CLOSE_ROOM").putExtra("data", data.toString())
        )
    }

    /**
     * Lets clients in the same process get this instance directly from onBind and call its
     * methods.
     */
    inner class LocalBinder : Binder() {
        val service: SourceSignallingService
            get() = this@SourceSignallingService
    }

    /**
     * Created when the service is constructed, so it already exists when onCreate registers it.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Timber.i("action: ${intent?.action}")
            when (intent?.action) {
                // Screen on reconnects, reusing the existing manager; screen off only stops it,
                // keeping the instance for the next screen-on.
                Intent.ACTION_SCREEN_ON -> connectSocket()
                Intent.ACTION_SCREEN_OFF -> stop()
            }
        }
    }

    companion object {
        const val FOREGROUND_SERVICE_ID = 202
    }
}
