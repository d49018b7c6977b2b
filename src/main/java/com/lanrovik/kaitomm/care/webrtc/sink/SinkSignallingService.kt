/*
 * An Android service that owns one SinkSignallingManager and drives its socket from start-command
 * actions and screen on/off broadcasts. Bound clients call the signalling methods through
 * LocalBinder, and these calls are forwarded to the manager. The manager reports events back to
 * this service as its listener. Each event is then sent out as a local broadcast with an
 * "action.SOCKET_*" name, and for most events it is also passed to the one bound listener.
 */
package com.lanrovik.kaitomm.care.webrtc.sink

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lanrovik.kaitomm.care.NotificationManager
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.webrtc.sink.SinkSignallingInterface.Listener
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription
import timber.log.Timber

class SinkSignallingService : Service(), SinkSignallingInterface,
    SinkSignallingInterface.Listener {
    private val binder = LocalBinder()

    /**
     * Created with the service instance. Its listener is hooked up in onCreate, so it must not be
     * started before then.
     */
    private var signallingManager: SinkSignallingManager = SinkSignallingManager()
    private var localBroadcastManager: LocalBroadcastManager? = null
    /**
     * Set by setListener and cleared in onUnbind. After unbinding, events arrive only as local
     * broadcasts.
     */
    var localListener: Listener? = null

    /**
     * Lazy, so the repository is first read on the first startSocket. The value is then kept for
     * the life of the service, and later changes in the repository are not picked up.
     */
    val username: String by lazy { KaitommTokenRepository.getUsername() }
    val name: String by lazy { KaitommTokenRepository.getName() }

    override fun onBind(intent: Intent?): IBinder {
        Timber.d("onBind")
        return binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Timber.d("onUnbind")
        localListener = null
        // Returning true makes Android call onRebind, rather than onBind, when clients bind again
        // later.
        return true
    }

    override fun onCreate() {
        super.onCreate()
        // Wired before any start command can reach the manager, so no early socket event is lost.
        signallingManager.setListener(this)
        localBroadcastManager = LocalBroadcastManager.getInstance(this)
        // Screen on/off broadcasts can only be received by a receiver registered at runtime. This
        // one is removed in onDestroy.
        registerReceiver(broadcastReceiver, IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
        })
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, such as one redelivered after a restart, or an unknown action does
        // nothing.
        when (intent?.action) {
            "action.START_SOCKET" -> signallingManager.startSocket(username)
            "action.STOP_SOCKET" -> signallingManager.stop()
            "action.STOP_SERVICE" -> stopSelf()
        }
        // The compatibility form of sticky: the service may be recreated after being killed, but
        // onStartCommand is not guaranteed to run again.
        return Service.START_STICKY_COMPATIBILITY
    }

    /**
     * Not part of SinkSignallingInterface, so clients need the concrete service from LocalBinder
     * to call it.
     */
    fun setRobotId(robotId: String) {
        signallingManager.setRobotId(robotId)
    }

    override fun getRobotId(): String? = signallingManager.getRobotId()

    override fun onDestroy() {
        super.onDestroy()
        signallingManager.stop()
        unregisterReceiver(broadcastReceiver)
        Timber.d("onDestroy")
    }

    override fun setListener(listener: Listener) {
        localListener = listener
    }

    override fun requestSource(sdp: SessionDescription, offerType: String, name: String?) {
        // The name argument is ignored. The name read lazily from KaitommTokenRepository is always
        // sent.
        signallingManager.requestSource(sdp, offerType, this.name)
    }

    override fun sendIceCandidate(iceCandidate: IceCandidate) {
        signallingManager.sendIceCandidate(iceCandidate)
    }

    override fun stopSource() {
        signallingManager.stopSource()
    }

    /**
     * Every relayed event follows this order: first the local broadcast, then the bound listener,
     * if there is one.
     */
    override fun onSocketConnected() {
        localBroadcastManager?.sendBroadcast(Intent("action.SOCKET_CONNECTED"))
        localListener?.onSocketConnected()
    }

    override fun onSocketDisconnect() {
        localBroadcastManager?.sendBroadcast(Intent("action.SOCKET_DISCONNECTED"))
        localListener?.onSocketDisconnect()
    }

    override fun onResponseReady(data: JSONObject) {
        localBroadcastManager?.apply {
            sendBroadcast(Intent("action.SOCKET_RESPONSE_READY").apply {
                // JSON is sent as a string under "data", so receivers must parse it back.
                putExtra("data", data.toString())
            })
        }
        localListener?.onResponseReady(data)
    }

    override fun onRetryDirect() {
        localBroadcastManager?.apply {
            sendBroadcast(Intent("action.SOCKET_RETRY_DIRECT"))
        }
        localListener?.onRetryDirect()
    }

    override fun onResponseError() {
        localBroadcastManager?.apply {
            sendBroadcast(Intent("action.SOCKET_RESPONSE_ERROR"))
        }
        localListener?.onResponseError()
    }

    override fun onServiceError() {
        localBroadcastManager?.apply {
            sendBroadcast(Intent("action.SOCKET_SERVICE_ERROR"))
        }
        localListener?.onServiceError()
    }

    override fun onReceiveIceCandidate(data: JSONObject) {
        localBroadcastManager?.apply {
            sendBroadcast(Intent("action.SOCKET_ICE_CANDIDATE_RECEIVED").apply {
                putExtra("data", data.toString())
            })
        }
        localListener?.onReceiveIceCandidate(data)
    }

    override fun onServiceStarted() {
        localBroadcastManager?.apply {
            sendBroadcast(Intent("action.SOCKET_SERVICE_STARTED"))
        }
        localListener?.onServiceStarted()
    }

    override fun onServiceStopped() {
        localBroadcastManager?.apply {
            sendBroadcast(Intent("action.SOCKET_SERVICE_STOPPED"))
        }
        localListener?.onServiceStopped()
    }

    override fun onSourceDisconnect() {
        localBroadcastManager?.apply {
            // Sends the same action as onSocketDisconnect, so broadcast receivers cannot tell a
            // source disconnect from a socket disconnect. Only the listener call separates them.
            sendBroadcast(Intent("action.SOCKET_DISCONNECTED"))
        }
        localListener?.onSourceDisconnect()
    }

    override fun onRegister(data: JSONObject?) {
        super<Listener>.onRegister(data)
        localBroadcastManager?.apply {
            sendBroadcast(
                Intent("action.SOCKET_REGISTERED").apply {
                    // The EXTRA_MESSAGE extra is present only when data is non-null.
                    data?.let { putExtra(EXTRA_MESSAGE, it.toString()) }
                })
        }
        localListener?.onRegister(data)
    }

    override fun onTimeout() {
        localBroadcastManager?.apply {
            sendBroadcast(
                Intent("action.SOCKET_TIMEOUT"))
        }
        localListener?.onTimeout()
    }

    override fun onSourceBusy() {
        localBroadcastManager?.apply {
            sendBroadcast(
                Intent("action.SOCKET_SOURCE_BUSY"))
        }
        localListener?.onSourceBusy()
    }

    /**
     * onRequest, onRefresh and onUserUpdated only log and broadcast. None of them is forwarded to
     * localListener.
     */
    override fun onRequest(message: Any?) {
        super<Listener>.onRequest(message)
        localBroadcastManager?.apply {
            sendBroadcast(
                Intent("action.SOCKET_REQUESTED").apply {
                    message?.let { putExtra(EXTRA_MESSAGE, it.toString()) }
                })
        }
    }

    override fun onRefresh(message: Any?) {
        super<Listener>.onRefresh(message)
        localBroadcastManager?.apply {
            sendBroadcast(
                Intent("action.SOCKET_REFRESH").apply {
                    message?.let { putExtra(EXTRA_MESSAGE, it.toString()) }
                })
        }
    }

    override fun onUserUpdated(message: Any?) {
        super<Listener>.onUserUpdated(message)
        localBroadcastManager?.apply {
            sendBroadcast(
                Intent("action.SOCKET_USER_UPDATED").apply {
                    message?.let { putExtra(EXTRA_MESSAGE, it.toString()) }
                })
        }
    }

    /**
     * Hands back the service object itself, which works only for clients in the same process.
     */
    inner class LocalBinder : Binder() {
        fun getService() = this@SinkSignallingService
    }

    companion object {
        const val FOREGROUND_SERVICE_ID = 203
        const val EXTRA_MESSAGE = "message"
    }


    private val notificationManager: NotificationManager by lazy { NotificationManager(this) }

    // Stops the socket while the screen is off and restarts it when the screen comes back on.
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Timber.i("action: ${intent?.action}")
            // Screen-on starts the socket even if it was never started or was stopped through
            // "action.STOP_SOCKET".
            when (intent?.action) {
                Intent.ACTION_SCREEN_OFF -> {
                    signallingManager.stop()
                }
                Intent.ACTION_SCREEN_ON -> {
                    signallingManager.startSocket(username)
                }
            }
        }
    }
}
