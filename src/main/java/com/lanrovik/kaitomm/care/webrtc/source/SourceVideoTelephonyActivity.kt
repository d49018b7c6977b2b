/*
 * Runs the patient's side of the call. onCreate reads the request JSON and builds the WebRTC
 * manager with the remote view, plus whichever camera and microphone the granted permissions
 * allow, then binds the signalling service. Only when the binding completes does the connection
 * give the service to the manager and pass it the parsed request, so the answer always comes after
 * the manager's set-up. The manager reports back through the Listener callbacks, which switch to
 * the UI thread. The own hang-up and onStopVideo both end in finish, and onDestroy then stops the
 * video, releases the manager and unbinds.
 */
package com.lanrovik.kaitomm.care.webrtc.source

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.util.PermissionUtil

import org.json.JSONObject
import org.webrtc.MediaStream
import org.webrtc.SurfaceViewRenderer

import timber.log.Timber

/**
 * The patient's side of a one-to-one video call. It answers the nurse's request for this device's
 * video ("requestSourceData", the JSON of the requestSource message) through SourceWebRtcManager
 * and shows the nurse's video. The nurse's hang-up (stopSource), a lost connection or the
 * patient's own hang-up closes it.
 */
class SourceVideoTelephonyActivity : AppCompatActivity(), SourceWebRtcManager.Listener {
    /**
     * Set in onCreate and cleared in onDestroy; the callbacks reach it through ?., so they do
     * nothing once the screen is gone.
     */
    private var webRtcManager: SourceWebRtcManager? = null
    private var signallingService: SourceSignallingService? = null
    private var requestSourceData: String? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The request arrived before this screen bound the service, so it is answered here.
            signallingService = (service as SourceSignallingService.LocalBinder).service
            webRtcManager?.setSignallingManager(signallingService)
            // The !! holds because onCreate returns before binding whenever the extra is missing.
            webRtcManager?.onRequestSource(JSONObject(requestSourceData!!))
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            signallingService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_source_video_telephony)

        requestSourceData = intent.getStringExtra("requestSourceData")
        // With no request there is nothing to answer, so the screen closes before any WebRTC or
        // service set-up.
        if (requestSourceData == null) {
            finish()
            return
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val webRtcManager = SourceWebRtcManager(this)
        webRtcManager.listener = this
        webRtcManager.setRemoteView(findViewById(R.id.remoteSurfaceViewRenderer))
        // Only what the patient allowed is sent: without the camera the nurse hears the patient.
        if (PermissionUtil.checkPermission(this, Manifest.permission.CAMERA)) {
            webRtcManager.setLocalView(findViewById(R.id.localSurfaceViewRenderer))
        }
        if (PermissionUtil.checkPermission(this, Manifest.permission.RECORD_AUDIO)) {
            webRtcManager.setLocalAudio()
            webRtcManager.setMicrophoneOn()
        }
        // Stored before bindService below, so the connection finds it set when it runs on the main
        // thread after onCreate.
        this.webRtcManager = webRtcManager

        findViewById<View>(R.id.hangUpButton).setOnClickListener { hangUp() }
        bindService(Intent(this, SourceSignallingService::class.java), connection, BIND_AUTO_CREATE)
    }

    private fun hangUp() {
        webRtcManager?.stopVideo()
        signallingService?.serviceStopped()
        finish()
    }

    override fun onRequestSource() {
        Timber.i("[SourceVideoTelephony] answered the request")
    }

    override fun onPeerConnectionAddStream(mediaStream: MediaStream?) {
        // Views are only touched on the UI thread. Only the first video track is shown, and a
        // stream without video just hides the loading view.
        runOnUiThread {
            mediaStream?.videoTracks?.firstOrNull()?.addSink(findViewById<SurfaceViewRenderer>(R.id.remoteSurfaceViewRenderer))
            findViewById<View>(R.id.loadingView).visibility = View.GONE
        }
    }

    override fun onStopVideo() {
        runOnUiThread { finish() }
    }

    override fun onDestroy() {
        webRtcManager?.stopVideo()
        webRtcManager?.release()
        webRtcManager = null
        // Unbinds only when a connection has been made.
        if (signallingService != null) {
            unbindService(connection)
        }
        super.onDestroy()
    }
}
