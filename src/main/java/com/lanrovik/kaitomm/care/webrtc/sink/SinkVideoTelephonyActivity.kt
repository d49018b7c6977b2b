/*
 * Runs the receiving side of a video call. onCreate reads a robot id, job id and room number from
 * the launching intent, then startWebRtc builds a SinkWebRtcManager and binds
 * SinkSignallingService. The service connection gives the signalling service to the manager and
 * creates the offer. Listener callbacks from the manager drive a State machine that decides
 * whether hang-up finishes at once or waits, and whether a socket reconnect resumes, re-offers or
 * closes. Network loss only shows a snackbar, and onDestroy undoes every registration, reports
 * call completion and releases the renderers. Two touch listeners let the user drag the local
 * preview and pinch-zoom or pan the remote video.
 */
package com.lanrovik.kaitomm.care.webrtc.sink

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.PointF
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.lanrovik.kaitomm.care.App
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.datasource.RemoteManager
import com.lanrovik.kaitomm.care.data.models.CallJoinModel
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.util.PermissionUtil

import kotlinx.android.synthetic.main.activity_sink_video_telephony.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.webrtc.MediaStream

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

/**
 * Acts as the SinkWebRtcManager.Listener itself, so every manager callback below lands on this
 * activity and may change its state or show UI.
 */
class SinkVideoTelephonyActivity : AppCompatActivity(), SinkWebRtcManager.Listener {
    /**
     * IDLE means no offer has been made yet, and BUSY means an offer is out. BUSY_DISCONNECT means
     * the socket dropped while BUSY. HANGUP means the user hung up, or ICE dropped, during a
     * disconnect; the next socket connect then finishes the activity.
     */
    enum class State { IDLE, BUSY, BUSY_DISCONNECT, HANGUP }

    /**
     * Assigned in onCreate before startWebRtc, and bindService is only reached after that, so
     * onServiceConnected always finds it set.
     */
    private lateinit var robotId: String

    /**
     * Becomes 0 rather than null when the extra is absent, because Bundle.getInt defaults to 0. It
     * is sent in both CallJoinModel reports.
     */
    private var jobId: Int? = null
    private var roomNo: String? = null
    /**
     * Holds at most one error dialog. Each new dialog dismisses the previous one first, and
     * onDestroy dismisses whatever is left.
     */
    private var waitingDialog: AlertDialog? = null
    private var signallingService: SinkSignallingService? = null
    /**
     * Holds the result of bindService, so onDestroy unbinds only when a bind was actually
     * requested.
     */
    private var bound = false
    private var webRtcManager: SinkWebRtcManager? = null

    /**
     * Cancelled in onDestroy, so a dialog launch queued by onIceConnectionStateDisconnect does not
     * run on a destroyed activity.
     */
    private val scope = MainScope()

    /**
     * On API 24 and newer networkCallback is set, and on older releases receiver is set. onDestroy
     * unregisters whichever one is non-null.
     */
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: NetworkCallback? = null
    private var receiver: BroadcastReceiver? = null

    companion object {
        /**
         * Permission request code, compared in onRequestPermissionsResult to resume startup after
         * the system dialog.
         */
        var REQUEST_CODE = 103
        var EXTRA_ROBOT_ID = "robotId"
        const val EXTRA_JOB_ID = "jobId"
        const val EXTRA_ROOM_NO = "roomNo"
    }

    /**
     * The order inside onServiceConnected matters. The robot id reaches the service, and the
     * manager receives the service, before createOffer is called. The state becomes BUSY only
     * after the offer, so onSocketConnected will not offer a second time.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            Timber.d("onServiceConnected")
            val binder = service as SinkSignallingService.LocalBinder
            signallingService = binder.getService()
            signallingService?.setRobotId(robotId)
            webRtcManager?.setSignallingManager(signallingService)
            webRtcManager?.createOffer()
            setState(State.BUSY)
        }

        // Only the local reference is cleared. The manager is not told, and the state is left
        // unchanged.
        override fun onServiceDisconnected(componentName: ComponentName) {
            Timber.d("onServiceDisconnected")
            signallingService = null
        }
    }

    private val permissions = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO
    )

    /**
     * Starts at IDLE, so a socket connect before the service binds would itself trigger
     * createOffer in onSocketConnected.
     */
    private var state = State.IDLE

    // update state
    private fun setState(value: State) {
        // Logs each transition, which is the only record of how the state machine moved.
        Timber.d("update oldState: $state newState $value")
        state = value
    }

    /**
     * Read from the repository on first use. That is the first CallJoinModel built, either in
     * onWebRtcConnected or in onDestroy.
     */
    private val username: String by lazy {
        KaitommTokenRepository.getUsername()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sink_video_telephony)

        // Without extras the activity finishes before anything is registered. The return skips all
        // setup.
        val extras = intent.extras
        if (extras == null) {
            finish()
            return
        }

        // Keeps the screen on and lets the call show over the lock screen and wake the display, so
        // an incoming call is visible on a locked device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }

        // A robot id is required, because the signalling service needs it; without one the
        // activity closes.
        val robotId = extras.getString(EXTRA_ROBOT_ID)
        if (robotId == null) {
            finish()
            return
        }
        this.robotId = robotId
        this.jobId = extras.getInt(EXTRA_JOB_ID)
        this.roomNo = extras.getString(EXTRA_ROOM_NO)

        roomNoTextView.text = roomNo

        // The drag listener reads screen metrics once, when it is constructed here.
        localSurfaceViewRenderer.setOnTouchListener(DragOnTouchListener(localSurfaceViewRenderer))

        // NetworkCallback needs API 24, so older releases fall back to the connectivity broadcast
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            networkCallback = object : NetworkCallback() {
                override fun onLost(network: Network) {
                    onNetworkDisconnect()
                }

                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    Timber.i("Network onAvailable")
                }
            }

            if (connectivityManager != null) {
                // A request built with no extra criteria; onLost on any matched network shows the
                // disconnect snackbar.
                val networkRequest: NetworkRequest = NetworkRequest.Builder().build()
                connectivityManager!!.registerNetworkCallback(
                    networkRequest, networkCallback!!
                )
            }
        } else {
            // On each connectivity broadcast, the receiver checks the active network. A missing or
            // unconnected network counts as a disconnect.
            val intentFilter = IntentFilter()
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
            connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (connectivityManager != null) {
                        val networkInfo = connectivityManager!!.activeNetworkInfo
                        if (networkInfo != null && networkInfo.isConnected) {
                            Timber.i("Network Connected")
                        } else {
                            onNetworkDisconnect()
                        }
                    }
                }
            }

            registerReceiver(receiver, intentFilter)
        }

        (applicationContext as App).setCalling(true)

        // Another call arriving during this one is shown as a snackbar through
        // callBroadcastReceiver, instead of opening a new screen.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(callBroadcastReceiver, IntentFilter("action.FIREBASE_REQUESTED"))

        // When the check returns true, startup proceeds now. Otherwise it waits for
        // onRequestPermissionsResult with REQUEST_CODE.
        if (PermissionUtil.checkPermissions(this, permissions, REQUEST_CODE)) {
            startWebRtc()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Starts WebRTC for the matching code whatever grantResults holds. startWebRtc rechecks
        // camera and audio one by one, so a denied camera leaves the local view hidden and denied
        // audio leaves the microphone controls hidden.
        if (requestCode == REQUEST_CODE) {
            startWebRtc()
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * The clicked view anchors the snackbars. During a disconnect, hang-up is deferred: video
     * stops and the state becomes HANGUP, and onSocketConnected then finishes the activity once
     * the socket returns.
     */
    fun hangUp(view: View) {
        Timber.i("currentState: $state")

        when (state) {
            State.BUSY_DISCONNECT -> {
                webRtcManager?.stopVideo()

                runOnUiThread(Runnable {
                    Snackbar.make(
                        view, "Connection status is disconnected, Waiting to online...",
                        Snackbar.LENGTH_INDEFINITE
                    ).show()

                })
                loadingView.visibility = View.VISIBLE
                setState(State.HANGUP)
            }
            // With the socket up or no call started, hang-up closes immediately. The IDLE
            // assignment after finish only resets the field.
            State.BUSY, State.IDLE -> {
                finish()
                setState(State.IDLE)
            }
            // A second press while already waiting repeats the disconnected notice without
            // changing state.
            State.HANGUP -> {
                runOnUiThread(Runnable {

                    Snackbar.make(
                        view, "Connection status is disconnected",
                        Snackbar.LENGTH_INDEFINITE
                    ).show()

                })
            }
        }
    }

    /**
     * Does nothing until startWebRtc has created the manager. The icon is ic_rec while the
     * microphone is on and ic_mute while it is muted.
     */
    fun onMicrophoneClicked(view: View) {
        if (webRtcManager != null) {
            if (webRtcManager?.isMicrophoneMute() == true) {
                webRtcManager?.setMicrophoneOn()
                microphoneImageView.setImageResource(R.drawable.ic_rec)
            } else {
                webRtcManager?.setMicrophoneOff()
                microphoneImageView.setImageResource(R.drawable.ic_mute)
            }
        }
    }

    /**
     * Only ever shows the controls; no code here hides them again.
     */
    fun showController(view: View) {
        controlLayout.visibility = View.VISIBLE
    }

    /**
     * The manager is fully configured and stored in the field before bindService.
     * onServiceConnected reads webRtcManager, so binding first would leave it null there.
     */
    private fun startWebRtc() {
        val webRtcManager = SinkWebRtcManager(this)
        webRtcManager.offerType = SinkWebRtcManager.OfferType.SEND_RECEIVE
        webRtcManager.setListener(this)
        webRtcManager.setRemoteView(remoteSurfaceViewRenderer)
        if (PermissionUtil.checkPermission(this, Manifest.permission.CAMERA)) {
            localSurfaceViewRenderer.visibility = View.VISIBLE
            webRtcManager.setLocalView(localSurfaceViewRenderer)
        }
        if (PermissionUtil.checkPermission(this, Manifest.permission.RECORD_AUDIO)) {
            webRtcManager.setLocalAudio()
            webRtcManager.setMicrophoneOn()
            microphoneLayout.visibility = View.VISIBLE
        }
        webRtcManager.offerToReceiveAudio = true

        this.webRtcManager = webRtcManager

        // BIND_AUTO_CREATE starts the service if it is not already running. The result is kept so
        // onDestroy knows whether to unbind.
        bound = bindService(Intent(this, SinkSignallingService::class.java), connection, BIND_AUTO_CREATE)
    }

    /**
     * Clears the calling flag, cancels pending coroutines and drops the receivers before the
     * WebRTC objects are released. This keeps late callbacks from reaching torn-down views.
     */
    override fun onDestroy() {

        (applicationContext as App).setCalling(false)

        scope.cancel()

        LocalBroadcastManager.getInstance(this).unregisterReceiver(callBroadcastReceiver)

        // Unbound whenever startWebRtc bound it, whether or not the service has connected yet.
        if (bound) {
            unbindService(connection)
        }

        // A fire-and-forget completion report. Both callbacks are empty, so success and failure
        // are ignored alike.
        val jobDoneService = RemoteManager.getInstance().service
        jobDoneService.onQueuesCallComplete(
            CallJoinModel(
                jobId,
                username
            )
        ).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {}
            override fun onFailure(call: Call<String>, t: Throwable) {}
        })

        // networkCallback is non-null only on the API 24 branch, where connectivityManager was set
        // alongside it.
        if (networkCallback != null) {
            connectivityManager!!.unregisterNetworkCallback(networkCallback!!)
            connectivityManager = null
            networkCallback = null
        }
        if (receiver != null) {
            unregisterReceiver(receiver)
            receiver = null
        }

        // Video is stopped before release. The renderers are released afterwards, once the manager
        // no longer feeds them.
        webRtcManager?.stopVideo()
        webRtcManager?.release()
        webRtcManager = null

        localSurfaceViewRenderer.release()
        remoteSurfaceViewRenderer.release()

        waitingDialog?.dismiss()
        waitingDialog = null

        super.onDestroy()
    }

    /**
     * Network callbacks and broadcasts may arrive off the UI thread, so the snackbar is posted
     * with runOnUiThread. The indefinite snackbar stays until something replaces it.
     */
    private fun onNetworkDisconnect() {
        runOnUiThread(Runnable {
            Snackbar.make(
                remoteSurfaceViewRenderer, "Network Disconnect",
                Snackbar.LENGTH_INDEFINITE
            )
                .show()
        })
    }

    // SinkWebRtcManager.Listener

    override fun onSocketConnected() {
        // Example: BUSY, then the socket drops to BUSY_DISCONNECT, then the socket reconnects and
        // returns to BUSY without a new offer. From IDLE the offer is made here instead. In HANGUP
        // the deferred hang-up completes, and a plain BUSY is ignored.
        when (state) {
            State.BUSY_DISCONNECT -> {
                setState(State.BUSY)
            }
            State.IDLE -> {
                webRtcManager?.createOffer()
                setState(State.BUSY)
            }
            State.HANGUP -> {
                finish()
            }
            else -> {
            }
        }
    }

    /**
     * Reports the connected call to the remote service with the same job id and username as the
     * completion report. The response is ignored.
     */
    override fun onWebRtcConnected() {
        val jobConnectedService = RemoteManager.getInstance().service
        jobConnectedService.onQueuesCallConnected(
            CallJoinModel(jobId, username)
        ).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {}
            override fun onFailure(call: Call<String>, t: Throwable) {}
        })
    }

    /**
     * Only BUSY moves to BUSY_DISCONNECT. A drop in IDLE or HANGUP leaves the state as it is.
     */
    override fun onSocketDisconnect() {
        if (state == State.BUSY) {
            setState(State.BUSY_DISCONNECT)
        }
    }

    override fun onSourceDisconnect() {
        runOnUiThread(Runnable {
            Snackbar.make(
                remoteSurfaceViewRenderer, "The service is stopped Source Disconnect",
                Snackbar.LENGTH_INDEFINITE
            )
                .show()
        })
    }

    /**
     * Only the first video track is rendered. The zoom listener is installed on rootView only once
     * remote video exists. The loading view is hidden even when the stream carries no video track.
     */
    override fun onPeerConnectionAddStream(stream: MediaStream) {
        Timber.i("onPeerConnectionAddStream")

        runOnUiThread {

            if (stream.videoTracks.size > 0) {
                val videoTrack = stream.videoTracks[0]

                // A failure while attaching the sink is printed and skipped, so loading still
                // hides.
                try {
                    videoTrack.addSink(remoteSurfaceViewRenderer)

                    rootView.setOnTouchListener(
                        ZoomOnTouchListeners(this,
                            remoteSurfaceViewRenderer
                        )
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            loadingView.visibility = View.GONE
        }

    }

    override fun onServiceStopped() {
        runOnUiThread(Runnable {
            Snackbar.make(
                rootView, "The service is stopped Service Stopped",
                Snackbar.LENGTH_INDEFINITE
            )
                .show()
        })
    }

    /**
     * Stops video and replaces any open dialog with a non-cancelable one whose OK finishes the
     * activity. This gives the user no way to stay after a handler error.
     */
    override fun onHandlerError(message: String) {
        Timber.i(
            "onHandlerError %s",
            message
        )

        webRtcManager?.stopVideo()
        runOnUiThread {
            waitingDialog?.dismiss()
            waitingDialog = MaterialAlertDialogBuilder(this)
                .setTitle("มีข้อผิดพลาด")
                .setMessage(message)
                .setPositiveButton("OK") { dialog, which ->
                    finish()
                }
                .setCancelable(false)
                .create()

            waitingDialog?.show()
        }
    }

    /**
     * In BUSY, an ICE drop ends the call through a non-cancelable dialog. In BUSY_DISCONNECT, it
     * shows a cancelable waiting dialog and moves to HANGUP, so the next socket connect finishes
     * the activity. Other states ignore it.
     */
    override fun onIceConnectionStateDisconnect() {
        when (state) {
            State.BUSY -> {
                webRtcManager?.stopVideo()
                // Posted through scope, so the dialog is dropped if onDestroy cancels the scope
                // first.
                scope.launch(Dispatchers.Main) {
                    waitingDialog?.dismiss()
                    waitingDialog = MaterialAlertDialogBuilder(this@SinkVideoTelephonyActivity)
                        .setTitle("มีข้อผิดพลาด")
                        .setMessage("การเชื่อมของกับคนไข้หายไป กรุณาตรวจสอบและลองใหม่อีกครั้ง")
                        .setPositiveButton("OK") { dialog, which ->
                            finish()
                        }
                        .setCancelable(false)
                        .create()
                    waitingDialog?.show()
                }
            }
            State.BUSY_DISCONNECT -> {
                webRtcManager?.stopVideo()

                runOnUiThread {
                    waitingDialog?.dismiss()
                    waitingDialog = MaterialAlertDialogBuilder(this@SinkVideoTelephonyActivity)
                        .setTitle("มีข้อผิดพลาด")
                        .setMessage("Connection status is disconnected, Waiting to online...")
                        .setCancelable(true)
                        .create()
                    waitingDialog?.show()


                    loadingView.visibility = View.VISIBLE
                }

                setState(State.HANGUP)
            }
            else -> {
            }
        }
    }

    /**
     * A missing project becomes an empty string and a missing room number becomes "Someone". The
     * snackbar text always has both parts.
     */
    private val callBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val project = intent.getStringExtra("project") ?: ""

            val roomNo = intent.getStringExtra("roomNo") ?: "Someone"

            val snackBar = Snackbar.make(
                rootView,
                "$project $roomNo โทรมา",
                Snackbar.LENGTH_INDEFINITE
            )

            snackBar.show()
        }
    }

    /**
     * Inner class, so it can call the activity's getSystemService. It moves the local preview with
     * translation, keeping it on screen.
     */
    private inner class DragOnTouchListener(var surfaceView: SurfaceView) : View.OnTouchListener {
        private var startX = 0f
        private var startY = 0f
        private var startTranslateX = 0f
        private var startTranslateY = 0f
        private var saveTranslateX = 0f
        private var saveTranslateY = 0f

        private var screenWidth: Int = 0
        private var screenHeight: Int = 0
        private var density: Float = 1.toFloat()

        init {
            val metrics = DisplayMetrics()
            (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(
                metrics
            )
            screenWidth = metrics.widthPixels
            screenHeight = metrics.heightPixels
            density = metrics.density
        }

        /**
         * Raw screen coordinates are used because the view itself moves under the finger, and
         * view-relative coordinates would shift with each translation. Each drag continues from
         * the translation saved at the last ACTION_DOWN.
         */
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            when (motionEvent.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Start touch
                    startX = motionEvent.rawX
                    startY = motionEvent.rawY
                    startTranslateX = saveTranslateX
                    startTranslateY = saveTranslateY
                }
                MotionEvent.ACTION_MOVE -> {
                    // Dragging: move due to touch
                    val x = motionEvent.rawX
                    val y = motionEvent.rawY

                    saveTranslateX = startTranslateX + x - startX
                    saveTranslateY = startTranslateY + y - startY
                }
            }

            // Clamps translationX to the range from minus (screenWidth minus view width minus
            // 16dp) up to 0. Example: a width of 1080, a view of 300 and density 2.625 give a
            // range of -738 to 0.
            run {
                if (saveTranslateX > 0) {
                    saveTranslateX = 0f
                } else if (saveTranslateX < -screenWidth + surfaceView.width + 16 * density) {
                    saveTranslateX = -screenWidth + surfaceView.width + 16 * density
                }
            }

            // Clamps translationY to the range from 0 to screenHeight minus view height. Example:
            // a height of 1920 and a view of 400 give 0 to 1520.
            run {
                if (saveTranslateY < 0) {
                    saveTranslateY = 0f
                } else if (saveTranslateY > screenHeight - surfaceView.height) {
                    saveTranslateY = (screenHeight - surfaceView.height).toFloat()
                }
            }

            surfaceView.translationX = saveTranslateX
            surfaceView.translationY = saveTranslateY
            return true
        }
    }

    /**
     * Nested rather than inner, so it gets a context passed in. It scales the remote view around
     * its top-left corner (pivot 0,0) and pans it with translation.
     */
    private class ZoomOnTouchListeners(
        context: Context,
        surfaceView: SurfaceView
    ) : View.OnTouchListener {
        val surfaceView : SurfaceView = surfaceView

        /**
         * Refers to the same view as surfaceView. ScaleListener reads its size through this field.
         */
        var mSurfaceView: SurfaceView? = surfaceView
        private val start = PointF()
        private val last = PointF()

        // We can be in one of these 3 states
        private var mode = 0

        // Remember some things for zooming
        private var saveScale = 1f
        private val minScale = 1f
        private val maxScale = 5f
        /**
         * The extra width and height gained by scaling. They are recomputed on each accepted
         * scale. Until the first scale both are 0, so panning is clamped to no movement.
         */
        private var right = 0f
        private var bottom = 0f
        private var saveTranslateX = 0f
        private var saveTranslateY = 0f

        // ScaleGestureDetector to detect the finger exists or not when scaling.
        var mScaleDetector: ScaleGestureDetector = ScaleGestureDetector(context, ScaleListener())

        /**
         * One-finger moves pan by the delta from the previous point. A second finger switches mode
         * to ZOOM, which stops panning. Every event also goes to the scale detector, and
         * translation is clamped afterwards.
         */
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            val curr = PointF(motionEvent.x, motionEvent.y)
            when (motionEvent.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // touch_start
                    last.set(motionEvent.x, motionEvent.y)
                    start.set(last)
                    mode = DRAG
                }
                MotionEvent.ACTION_MOVE -> {
                    // touch_move
                    if (mode == DRAG) {
                        // dragged
                        val deltaX = curr.x - last.x
                        val deltaY = curr.y - last.y
                        saveTranslateX += deltaX
                        saveTranslateY += deltaY
                        last.set(curr.x, curr.y)
                    }
                }
                MotionEvent.ACTION_UP -> {
                    // Release
                    mode = NONE
                }
                MotionEvent.ACTION_POINTER_UP -> {
                    mode = NONE
                }
                MotionEvent.ACTION_POINTER_DOWN -> {
                    last.set(motionEvent.x, motionEvent.y)
                    start.set(last)
                    mode = ZOOM
                }
            }
            mScaleDetector.onTouchEvent(motionEvent)
            // Keeps translation between minus the extra size and 0. Example: a width of 1000 at
            // scale 2 gives a right of 1000, so translationX stays within -1000 to 0 and the
            // scaled view still covers its original area.
            if (saveTranslateX < -right) saveTranslateX = -right else if (saveTranslateX > 0) saveTranslateX = 0f
            if (saveTranslateY < -bottom) saveTranslateY = -bottom else if (saveTranslateY > 0) saveTranslateY = 0f
            surfaceView.scaleX = saveScale
            surfaceView.scaleY = saveScale
            surfaceView.pivotX = 0f
            surfaceView.pivotY = 0f
            surfaceView.translationX = saveTranslateX
            surfaceView.translationY = saveTranslateY

            return true
        }

        /**
         * Reset to 0 at each scale start, so the first onScale of a gesture is always accepted.
         */
        private var lastScaleFactor = 0f

        private inner class ScaleListener :
            ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                mode = ZOOM
                lastScaleFactor = 0f
                Timber.d("onScaleBegin")

                return true
            }

            // Pinch the screen and make it larger, pinch to get smaller
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val scaleFactor = detector.scaleFactor

                if (lastScaleFactor == 0f || Math.signum(scaleFactor) == Math.signum(
                        lastScaleFactor
                    )
                ) {
                    lastScaleFactor = scaleFactor
                    val beforeScale = saveScale
                    saveScale *= scaleFactor

                    if (saveScale > maxScale) {
                        saveScale = maxScale
                    } else if (saveScale < minScale) {
                        saveScale = minScale
                    }

                    val adjustedScaleFactor = saveScale / beforeScale
                    Timber.d("adjustedScaleFactor: $adjustedScaleFactor")

                    right =
                        Math.abs(mSurfaceView!!.width * saveScale - mSurfaceView!!.width)
                    bottom =
                        Math.abs(mSurfaceView!!.height * saveScale - mSurfaceView!!.height)

                    val px = detector.focusX
                    val py = detector.focusY

                    // Shift the translation so the focus point stays in place
                    saveTranslateX += (saveTranslateX - px) * (adjustedScaleFactor - 1)
                    saveTranslateY += (saveTranslateY - py) * (adjustedScaleFactor - 1)

                    Timber.d("saveTranslateX: $saveTranslateX")
                }

                return true
            }
        }

        /**
         * Values for mode. DRAG pans on move, ZOOM leaves moves to the scale detector, and NONE
         * ignores moves.
         */
        companion object {
            // We can be in one of these 3 states
            private const val NONE = 0
            private const val DRAG = 1
            private const val ZOOM = 2
        }
    }


    /**
     * Back is swallowed, so leaving goes through hangUp, an error dialog's OK, or a socket
     * reconnect while in HANGUP.
     */
    override fun onBackPressed() {
        // Don't press back button
    }
}
