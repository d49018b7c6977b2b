/*
 * Runs the sending side of a WebRTC session. It builds a peer connection factory on one shared EGL
 * context, captures the camera and microphone into a single local media stream, and answers offers
 * that arrive through the signalling interface it listens to. An offer creates one peer
 * connection, applies the remote SDP, then creates and sends an answer, while gathered ICE
 * candidates are relayed back to the requester. Remote candidates that arrive before the answer
 * exists are queued and flushed once it is created. Only one peer is served at a time, and release
 * tears everything down, after which onRequestSource throws.
 */
package com.lanrovik.kaitomm.care.webrtc.source

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import com.lanrovik.kaitomm.care.webrtc.VideoCapturerManager
import java.util.LinkedList
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import timber.log.Timber

/**
 * The context must be an AppCompatActivity, because stopVideo and release cast it to post disposal
 * onto the UI thread. setSignallingManager, setLocalView and setLocalAudio are expected to run
 * before an offer arrives, so the local tracks are already in the stream that each new connection
 * adds.
 */
class SourceWebRtcManager(private val context: Context)
    : SourceSignallingInterface.Listener {

    /**
     * Callbacks to the host: an offer was accepted, a remote stream arrived, or the session ended
     * through ICE failure, close or a stop message.
     */
    interface Listener {
        fun onRequestSource()
        fun onPeerConnectionAddStream(mediaStream: MediaStream?)
        fun onStopVideo()
    }

    private val tag = SourceWebRtcManager::class.java.simpleName;

    private var signallingManager: SourceSignallingInterface? = null
    private val surfaceThreadName = "CaptureThread"
    private val videoTrackId = "trackId"
    private val audioId = "audioId"
    private val mediaId = "mediaId"
    /**
     * Built on the first offer and reused for every later connection. The TURN entry is always
     * first. A STUN entry is added only when stunServer differs from the empty string ignoring
     * case, and it reuses the TURN username and password.
     */
    private val peerIceServers: List<PeerConnection.IceServer> by lazy {
        val iceServers: MutableList<PeerConnection.IceServer> = mutableListOf()
        val stunServer = ""
        val isSetStunServer = !"".equals(stunServer, ignoreCase = true)

        val turnServer = "turn:turn.example:8541?transport=tcp"
        val turnUsername = "YOUR_TURN_USERNAME"
        val turnPassword = "YOUR_TURN_PASSWORD"

        val turnIceServer = PeerConnection.IceServer.builder(turnServer)
            .setUsername(turnUsername)
            .setPassword(turnPassword)
            .createIceServer()

        iceServers.add(turnIceServer)

        if (isSetStunServer) {
            val stunIceServer = PeerConnection.IceServer.builder(stunServer)
                .setUsername(turnUsername)
                .setPassword(turnPassword)
                .createIceServer()
            iceServers.add(stunIceServer)
        }

        return@lazy iceServers
    }

    /**
     * Holds remote candidates received while canReleaseCandidate is false. It is drained in order
     * when the answer is created and cleared by stopVideo.
     */
    private val candidatesQueue: LinkedList<IceCandidate> = LinkedList()

    /**
     * Stays false until the answer exists, and stopVideo resets it so the next session queues
     * again.
     */
    private var canReleaseCandidate = false
    private var eglBase: EglBase? = null
    private lateinit var peerConnectionFactory: PeerConnectionFactory
    private var peerConnection: PeerConnection? = null
    private var audioManager: AudioManager? = null
    private var audioFocusRequest: AudioFocusRequest? = null

    private var localSurfaceViewRenderer: SurfaceViewRenderer? = null
    private var videoCapturer: VideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var audioSource: AudioSource? = null
    private var localMediaStream: MediaStream? = null
    private var fromSocketId: String? = null


    /**
     * Audio state captured by setLocalAudio before it changes mode and speaker, and restored by
     * release. If setLocalAudio never runs, audioManager stays null and release skips the restore.
     */
    private var savedAudioMode: Int? = 0
    private var savedIsSpeakerPhoneOn: Boolean? = false
    private var savedIsMicrophoneMute: Boolean? = false
    private var wiredHeadsetReceiver: BroadcastReceiver? = null

    var listener: Listener? = null

    /**
     * Focus changes are only logged, so a loss of focus neither pauses capture nor ends the
     * session.
     */
    private val onAudioFocusChangeListener =
        AudioManager.OnAudioFocusChangeListener { focusChange ->
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> Timber.d("AudioFocusChange AUDIOFOCUS_GAIN")
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> Timber.d("AudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT")
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> Timber.d("AudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK")
                AudioManager.AUDIOFOCUS_LOSS -> {
                    Timber.d("AudioFocusChange AUDIOFOCUS_LOSS")
                }
            }
        }

    /**
     * The EGL context is created first because the codec factories, the capture helper and both
     * renderers all share it. PeerConnectionFactory.initialize must precede the builder. The two
     * true flags enable the Intel VP8 encoder and the H.264 high profile.
     */
    init {
        eglBase = EglBase.create()
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context)
                .createInitializationOptions()
        )

        val options = PeerConnectionFactory.Options()
        val defaultVideoEncodeFactory =
            DefaultVideoEncoderFactory(eglBase?.eglBaseContext, true, true)
        val defaultVideoDecodeFactory =
            DefaultVideoDecoderFactory(eglBase?.eglBaseContext)

        peerConnectionFactory = PeerConnectionFactory.builder()
            .setOptions(options)
            .setVideoEncoderFactory(defaultVideoEncodeFactory)
            .setVideoDecoderFactory(defaultVideoDecodeFactory)
            .createPeerConnectionFactory()

        // The stream starts with no tracks. setLocalView and setLocalAudio add them, and this same
        // object is added to every peer connection.
        localMediaStream = peerConnectionFactory.createLocalMediaStream(mediaId)
    }

    /**
     * Passing null clears the reference but does not detach this object from any manager set
     * earlier.
     */
    fun setSignallingManager(signallingManager: SourceSignallingInterface?) {
        this.signallingManager = signallingManager

        signallingManager?.let {
            it.setListener(this@SourceWebRtcManager)
        }
    }

    /**
     * A null eglBase means release has already run. The "from" value is cast to String, so a
     * missing or non-string value throws.
     */
    override fun onRequestSource(data: JSONObject) {
        if (eglBase == null) {
            throw Exception("WebRtcManager is release")
        }
        val fromSocketId = data.get("from") as String

        // A session already exists, so the new requester gets a busy reply and the current peer is
        // left untouched.
        if (peerConnection != null) {
            signallingManager?.sourceBusy(fromSocketId)
            return
        }


        // Remembered so that onStopSource reacts only to the peer currently being served.
        this.fromSocketId = fromSocketId
        val rtcConfig = PeerConnection.RTCConfiguration(peerIceServers)
        peerConnection = peerConnectionFactory.createPeerConnection(
            rtcConfig,
            CreatePeerConnectionObserver(fromSocketId)
        )

        // The stream is added before the offer is applied so that the answer describes the local
        // audio and video tracks.
        peerConnection?.addStream(localMediaStream)
        peerConnection?.setRemoteDescription(
            CommonSdpObserver("setRemoteDescription"),
            SessionDescription(SessionDescription.Type.OFFER, data.getString("sdpOffer"))
        )

        val mediaConstraints = MediaConstraints()
        peerConnection?.createAnswer(object : CommonSdpObserver("createAnswer") {
            override fun onCreateSuccess(sdp: SessionDescription) {
                super.onCreateSuccess(sdp)

                var iceCandidate: IceCandidate?
                while (candidatesQueue.size > 0) {
                    iceCandidate = candidatesQueue.remove()
                    peerConnection?.addIceCandidate(iceCandidate)
                    Timber.d("addIce ${addCount++}")
                }

                // Set after the drain so later candidates in onIceCandidate go straight to the
                // connection instead of the queue.
                canReleaseCandidate = true
                peerConnection?.setLocalDescription(
                    CommonSdpObserver("setLocalDescription"),
                    sdp
                )

                // The answer goes to the socket id captured by this call, not the field, which
                // stopVideo may have cleared.
                signallingManager?.createAnswer(fromSocketId, sdp)
            }
        }, mediaConstraints)

        // The host is notified as soon as the answer is requested, before it has been created or
        // sent.
        listener?.onRequestSource()
    }

    /**
     * Carries the requester's socket id so that every locally gathered candidate is sent back to
     * that peer.
     */
    private inner class CreatePeerConnectionObserver(private val fromSocketId: String) :
        PeerConnection.Observer {
        override fun onDataChannel(dataChannel: DataChannel?) {
            Timber.d("onDataChannel")
        }

        override fun onIceConnectionReceivingChange(receving: Boolean) {
            Timber.d("onIceConnectionReceivingChange")
        }

        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
            Timber.d("onIceConnectionChange ${newState?.name}")

            // FAILED and CLOSED end the session the same way as a stop message: tear down the
            // connection, tell signalling the service stopped, then notify the host.
            when (newState) {
                PeerConnection.IceConnectionState.FAILED -> {
                    stopVideo()
                    signallingManager?.serviceStopped()
                    listener?.onStopVideo()
                }
                PeerConnection.IceConnectionState.CLOSED -> {
                    stopVideo()
                    signallingManager?.serviceStopped()
                    listener?.onStopVideo()
                }
                else -> {}
            }
        }

        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {
            Timber.d("onIceGatheringChange ${newState?.name}")
        }

        override fun onSignalingChange(signalingState: PeerConnection.SignalingState?) {
            Timber.d("onSignalingChange")
        }

        override fun onIceCandidatesRemoved(iceCandidates: Array<out IceCandidate>?) {
            Timber.d("onIceCandidatesRemoved")
        }

        override fun onRemoveStream(mediaStream: MediaStream?) {
            Timber.d("onRemoveStream")
        }

        override fun onRenegotiationNeeded() {
            Timber.d("onRenegotiationNeeded")
        }

        override fun onAddTrack(rtpReceiver: RtpReceiver?, stream: Array<out MediaStream>?) {
            Timber.d("onAddTrack")
        }

        /**
         * Passes the remote stream to the host, which can attach its tracks to a renderer prepared
         * by setRemoteView.
         */
        override fun onAddStream(mediaStream: MediaStream?) {
            Timber.d("onAddStream")
            listener?.onPeerConnectionAddStream(mediaStream)
        }

        override fun onIceCandidate(iceCandidate: IceCandidate?) {
            sendIceCandidate(fromSocketId, iceCandidate)
        }
    }

    /**
     * The preview is mirrored and drawn above other surfaces. A null renderer still starts capture
     * and adds the track; only the preview is skipped.
     */
    fun setLocalView(surfaceViewRenderer: SurfaceViewRenderer?) {
        this.localSurfaceViewRenderer = surfaceViewRenderer

        this.localSurfaceViewRenderer?.init(eglBase?.eglBaseContext, null)
        this.localSurfaceViewRenderer?.setMirror(true)
        this.localSurfaceViewRenderer?.setZOrderMediaOverlay(true)

        videoCapturer = VideoCapturerManager(context).createVideoCapturer()
        surfaceTextureHelper =
            SurfaceTextureHelper.create(surfaceThreadName, eglBase?.eglBaseContext)
        // The source takes its screencast flag from the capturer. When no capturer is created, the
        // source stays null.
        videoSource = videoCapturer?.let { peerConnectionFactory.createVideoSource(it.isScreencast) }

        // initialize must come before startCapture. The capturer observer feeds frames into the
        // video source.
        videoCapturer?.initialize(
            surfaceTextureHelper, context,
            videoSource?.capturerObserver
        )

        val videoTrack = peerConnectionFactory.createVideoTrack(videoTrackId, videoSource)
        localSurfaceViewRenderer?.let {
            Timber.i("Web RTC localSurfaceViewRenderer not null")
            videoTrack.addSink(it)
        }

        // Requests 480 wide by 640 high at 30 frames per second, a portrait frame. The camera may
        // deliver the nearest supported size.
        videoCapturer?.startCapture(480, 640, 30)
        localMediaStream?.addTrack(videoTrack)
    }

    /**
     * Adds the audio track, saves the current audio state before altering it, takes voice-call
     * focus, routes output to the speaker and starts watching for wired headsets.
     */
    fun setLocalAudio() {
        val mediaConstraints = MediaConstraints()
        audioSource = peerConnectionFactory.createAudioSource(mediaConstraints)
        val audioTrack = peerConnectionFactory.createAudioTrack(audioId, audioSource)
        localMediaStream?.addTrack(audioTrack)

        // init Audio
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // save speakerphone state
        savedAudioMode = audioManager?.mode
        savedIsSpeakerPhoneOn = audioManager?.isSpeakerphoneOn
        savedIsMicrophoneMute = audioManager?.isMicrophoneMute

        // On API 26 and above the request object is kept so release can abandon exactly that
        // request. Older versions use the listener-based overload.
        var result: Int? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest =
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(onAudioFocusChangeListener)
                    .build()
            result = audioManager?.requestAudioFocus(audioFocusRequest!!)
        } else {
            result = audioManager?.requestAudioFocus(
                onAudioFocusChangeListener,
                // Use the voice call stream.
                AudioManager.STREAM_VOICE_CALL,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN
            )
        }
        // result stays null when audioManager is null. A refused request is only logged, and the
        // mode and speaker are still switched.
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Timber.d("Audio focus request failed")
        } else {
            Timber.d("Audio focus request granted for VOICE_CALL streams")
        }
        audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager?.isSpeakerphoneOn = true

        registerHeadsetPlugIntentFilter()
    }

    /**
     * Has no effect until setLocalAudio has set audioManager, and none after release clears it.
     */
    fun setMicrophoneOn() {
        audioManager?.isMicrophoneMute = false
    }

    fun setMicrophoneOff() {
        audioManager?.isMicrophoneMute = true
    }

    /**
     * ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current plug state at
     * once. A headset already plugged in therefore turns the speakerphone set in setLocalAudio
     * back off. State 1 turns the speaker off, 0 turns it on, and any other value is only logged.
     * The microphone flag and name are only logged.
     */
    private fun registerHeadsetPlugIntentFilter() {
        val receiver = object : BroadcastReceiver() {
            private val STATE_UNPLUGGED = 0
            private val STATE_PLUGGED = 1
            private val HAS_MIC = 1
            private val HAS_NO_MIC = 0
            override fun onReceive(context: Context, intent: Intent) {
                val state = intent.getIntExtra("state", STATE_UNPLUGGED)
                val microphone = intent.getIntExtra("microphone", HAS_NO_MIC)
                val name = intent.getStringExtra("name")

                Timber.d(tag, "isPlugged: $state name: $name hasMic: $microphone")
                if (state == STATE_UNPLUGGED) {
                    audioManager?.let {
                        it.isSpeakerphoneOn = true
                    }
                } else if (state == STATE_PLUGGED) {
                    audioManager?.let {
                        it.isSpeakerphoneOn = false
                    }
                } else {
                    Timber.e(tag, "Invalid state")
                }
            }
        }

        // Kept in a field so release can unregister the same receiver.
        val filter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
        wiredHeadsetReceiver = receiver
        context.registerReceiver(receiver, filter)
    }

    /**
     * Only prepares the renderer on the shared EGL context, unmirrored and with hardware scaling.
     * The caller must still add it as a sink of a remote track.
     */
    fun setRemoteView(surfaceViewRenderer: SurfaceViewRenderer) {
        surfaceViewRenderer.init(eglBase?.eglBaseContext, null)
        surfaceViewRenderer.setMirror(false)
        surfaceViewRenderer.setEnableHardwareScaler(true)
    }

    // ICE Candidate Managers
    private var sendCount: Int = 0

    /**
     * The count exists only for logging and is never reset between sessions.
     */
    private fun sendIceCandidate(fromSocketId: String, iceCandidate: IceCandidate?) {
        signallingManager?.sendIceCandidate(fromSocketId, iceCandidate)
        Timber.d("sendIceCandidate ${sendCount++}")
    }

    private var addCount = 0
    /**
     * Expects data.candidate to hold sdpMid, sdpMLineIndex and candidate; a missing key throws
     * JSONException. The candidate is added at once after the answer exists, and queued before
     * that.
     */
    override fun onIceCandidate(data: JSONObject) {
        val candidate = data.getJSONObject("candidate")
        val iceCandidate = IceCandidate(
            candidate.getString("sdpMid"),
            candidate.getInt("sdpMLineIndex"),
            candidate.getString("candidate")
        )

        if (canReleaseCandidate) {
            peerConnection?.addIceCandidate(iceCandidate)
            Timber.d("addIce ${addCount++}")
        } else {
            candidatesQueue.add(iceCandidate)
            Timber.d("addQueue ${candidatesQueue.size}")
        }
    }

    // SDP Manager
    private open inner class CommonSdpObserver(var tag: String) : SdpObserver {
        /**
         * The base observer only logs with its tag. It is open so the answer observer in
         * onRequestSource can extend onCreateSuccess, calling super first.
         */
        override fun onCreateSuccess(sdp: SessionDescription) {
            Timber.d("$tag onCreateSuccess")
        }

        override fun onSetSuccess() {
            Timber.d("$tag onSetSuccess")
        }

        override fun onCreateFailure(s: String) {
            Timber.d("$tag onCreateFailure")
        }

        override fun onSetFailure(s: String) {
            Timber.d("$tag onSetFailure")
        }
    }

    /**
     * A stop from any socket other than the current requester, or one that arrives with no
     * session, is ignored.
     */
    override fun onStopSource(data: JSONObject) {
        if (peerConnection != null && fromSocketId == data.getString("from")) {
            stopVideo()
            signallingManager?.serviceStopped()
            listener?.onStopVideo()
        }
    }


    override fun onStartCalling(data: JSONObject) {
        TODO("Not yet implemented")
    }

    override fun onAcceptCalling(data: JSONObject) {
        TODO("Not yet implemented")
    }

    override fun onSinkDisconnect(data: JSONObject) {
    }

    override fun onRejectCalling(data: JSONObject) {
        TODO("Not yet implemented")
    }

    override fun onCancelCalling(data: JSONObject) {
        TODO("Not yet implemented")
    }

    override fun onJoinRoomSuccess(data: JSONObject) {
        TODO("Not yet implemented")
    }

    override fun onRejoinRoomSuccess(data: JSONObject) {
        TODO("Not yet implemented")
    }

    override fun onJoinRoomFailure(data: JSONObject) {
        TODO("Not yet implemented")
    }

    override fun onUserJoinRoom(data: JSONObject) {
        TODO("Not yet implemented")
    }

    override fun onUserLeaveRoom(data: JSONObject) {
        TODO("Not yet implemented")
    }

    override fun onInvite(data: JSONObject) {
        TODO("Not yet implemented")
    }

    override fun onCloseRoom(data: JSONObject) {
        TODO("Not yet implemented")
    }

    // Release
    fun stopVideo() {

        // Disposal is posted to the UI thread, while the id, flag and queue are reset right away
        // on the calling thread. Until the posted block runs, peerConnection is still non-null, so
        // an offer arriving in that gap gets a busy reply. Capture, audio routing and the headset
        // receiver keep running.
        Timber.i("stopVideo")
        (context as AppCompatActivity).runOnUiThread {
            peerConnection?.dispose()
            peerConnection = null
        }

        fromSocketId = null
        canReleaseCandidate = false
        candidatesQueue.clear()
    }

    fun release() {
        // The listener is cleared first, so no host callbacks fire during teardown.
        Timber.i("release")
        listener = null

        videoCapturer?.stopCapture()
        videoCapturer?.dispose()
        videoCapturer = null

        audioManager?.let {
            // Each saved value falls back when null: mute and speaker to false, mode to
            // MODE_NORMAL.
            it.isMicrophoneMute = savedIsMicrophoneMute ?: false
            it.isSpeakerphoneOn = savedIsSpeakerPhoneOn ?: false
            it.mode = savedAudioMode ?: AudioManager.MODE_NORMAL

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Abandons the same AudioFocusRequest object that setLocalAudio stored.
                it.abandonAudioFocusRequest(audioFocusRequest!!)
            } else {
                // Abandon audio focus.
                it.abandonAudioFocus(onAudioFocusChangeListener)
            }
        }
        audioManager = null

        wiredHeadsetReceiver?.let {
            context.unregisterReceiver(it)
        }
        wiredHeadsetReceiver = null

        // Disposing the peer connection disposes the local stream added to it as well.
        (context as AppCompatActivity).runOnUiThread {
            // The connection is disposed before the sources and factory it uses, and the EGL
            // context is released last because the helper and renderers depend on it. The null
            // eglBase then makes any further onRequestSource throw.
            peerConnection?.dispose()
            peerConnection = null
            audioSource?.dispose()
            videoSource?.dispose()
            surfaceTextureHelper?.dispose()
            peerConnectionFactory.dispose()
            eglBase?.release()
            eglBase = null
        }
    }

    /**
     * Returns null before setLocalAudio and after release, when there is no AudioManager.
     */
    fun isMicrophoneMute(): Boolean? {
        return audioManager?.isMicrophoneMute
    }
}
