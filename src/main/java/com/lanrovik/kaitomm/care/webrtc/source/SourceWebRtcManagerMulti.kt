/*
 * Runs the sending side of WebRTC video calls: it answers SDP offers that arrive through a
 * SourceSignallingInterface and streams the local camera and microphone to the requesting peers.
 * One PeerConnectionFactory and one local MediaStream are built in the constructor and shared by
 * every peer connection, so setLocalView and setLocalAudio should run before requests arrive. In
 * single mode one connection is held and further requests get a busy reply; in multiple mode
 * connections are keyed by the requester's socket id. Incoming ICE candidates are queued until the
 * answer is created, then applied directly. destroy ends the calls, restores audio settings and
 * releases the GL context.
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
import org.webrtc.AudioTrack
import org.webrtc.CameraVideoCapturer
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
import org.webrtc.VideoTrack
import timber.log.Timber

class SourceWebRtcManagerMulti(private val context: Context, private val mode: String? = "single") : SourceSignallingInterface.Listener {

    /**
     * Log tag taken from SourceWebRtcManager's simple name; the headset receiver logs under it.
     */
    private val tag = SourceWebRtcManager::class.java.simpleName

    private val surfaceThreadName = "CaptureThread"

    private val videoTrackId = "trackId"
    private val audioId = "audioId"

    private val mediaId = "mediaId"

    var listener: Listener? = null

    private var signallingManager: SourceSignallingInterface? = null
    private var peerConnection: PeerConnection? = null

    private var wiredHeadsetReceiver: BroadcastReceiver? = null

    private var isFrontCamera = true

    private var audioManager: AudioManager? = null

    private var localSurfaceViewRenderer: SurfaceViewRenderer? = null

    /**
     * Built once, on the first peer connection; the list starts with a single TURN server reached
     * over TCP, and every RTCConfiguration made in onRequestSource uses it.
     */
    private val peerIceServers: List<PeerConnection.IceServer> by lazy {
        val iceServerList = mutableListOf<PeerConnection.IceServer>(
            PeerConnection.IceServer.builder("turn:turn.example:8541?transport=tcp")
                .setUsername("TURN_USERNAME")
                .setPassword("TURN_PASSWORD")
                .createIceServer())
        if (!"".equals("", ignoreCase = true)) {  // backup
            iceServerList.add(
                PeerConnection.IceServer.builder("")
                    .setUsername("TURN_USERNAME")
                    .setPassword("TURN_PASSWORD")
                    .createIceServer()
            )
        }
        return@lazy iceServerList
    }
    private var videoCapturer: VideoCapturer? = null

    /**
     * Shared GL context for the codec factories and every renderer; destroy releases it and sets
     * it to null, which onRequestSource then treats as released.
     */
    private var eglBase: EglBase? = EglBase.create()
    private var peerConnectionFactory: PeerConnectionFactory
    private var localMediaStream: MediaStream

    /**
     * Running counters used only in log lines for added and sent ICE candidates.
     */
    private var addCount = 0
    private var sendCount = 0

    /**
     * Connections for multiple mode, keyed by socket id; a null value counts as no peer, and
     * closeAllPeerConnection leaves keys mapped to null.
     */
    private val peerConnections = hashMapOf<String, PeerConnection?>()
    private var fromSocketId: String? = null
    /**
     * Per-peer ICE candidates that arrived before that peer's answer was created, used outside
     * single mode.
     */
    private val hashCandidatesQueue = hashMapOf<String, LinkedList<IceCandidate>?>()
    /**
     * Single-mode gate: false until the answer is created, so incoming candidates queue in
     * candidatesQueue; stopSource resets it.
     */
    private var canReleaseCandidate = false
    /**
     * Per-peer version of canReleaseCandidate; a missing or null entry counts as false.
     */
    private val hashCanReleaseCandidate = hashMapOf<String, Boolean?>()
    private val candidatesQueue = LinkedList<IceCandidate>()

    /**
     * PeerConnectionFactory.initialize must run before the builder, and the hardware codec
     * factories share eglBase's context so encoding can read frames rendered in that context.
     */
    init {
        val initializationOptions = PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions();
        PeerConnectionFactory.initialize(initializationOptions);

        val options = PeerConnectionFactory.Options()
        val defaultVideoEncoderFactory = DefaultVideoEncoderFactory(eglBase?.eglBaseContext, true, true)
        val defaultVideoDecoderFactory = DefaultVideoDecoderFactory(eglBase?.eglBaseContext)

        peerConnectionFactory = PeerConnectionFactory.builder()
            .setOptions(options)
            .setVideoEncoderFactory(defaultVideoEncoderFactory)
            .setVideoDecoderFactory(defaultVideoDecoderFactory)
            .createPeerConnectionFactory()

        localMediaStream = peerConnectionFactory.createLocalMediaStream(mediaId)
    }

    fun setSignallingManager(signallingManager: SourceSignallingInterface?) {
        this.signallingManager = signallingManager
        this.signallingManager?.setListener(this)
    }

    override fun onStartCalling(data: JSONObject) {
    }

    override fun onJoinRoomSuccess(data: JSONObject) {
    }

    override fun onJoinRoomFailure(data: JSONObject) {
    }

    override fun onRejoinRoomSuccess(data: JSONObject) {

    }

    override fun onUserJoinRoom(data: JSONObject) {
    }

    override fun onUserLeaveRoom(data: JSONObject) {
    }

    override fun onRequestSource(data: JSONObject) {

        // After destroy any new request throws instead of building a connection on a released
        // context.
        if (eglBase == null) throw Exception("WebRtcManager is release")

        val fromSocketId = data["from"] as String
        // Only single mode can be busy: a held connection makes the requester get a sourceBusy
        // reply and nothing else happens.
        if (isSourceBusy(fromSocketId)) {
            signallingManager?.sourceBusy(fromSocketId)
            return
        }
        // close the existing connection of this peer
        if (isPeerExists(fromSocketId)) {
            peerConnections[fromSocketId]?.close()
            Timber.i("[SourceWebRtc] peerConnection exists >>> close it")
        }

        // The observer is bound to this requester's id so its outgoing candidates and ICE state
        // changes are routed back to that peer.
        val peerConnection: PeerConnection? = peerConnectionFactory.createPeerConnection(

            PeerConnection.RTCConfiguration(peerIceServers),
            CreatePeerConnectionObserver(fromSocketId)
        )

        // The same local stream goes to every connection, so tracks added by setLocalView and
        // setLocalAudio are shared by all peers.
        peerConnection?.addStream(localMediaStream)

        // The remote offer must be set before createAnswer, since the answer is built against it.
        peerConnection?.setRemoteDescription(
            CommonSdpObserver("setRemoteDescription"),
            SessionDescription(SessionDescription.Type.OFFER, data.getString("sdpOffer"))
        )

        val sdpConstraints = MediaConstraints()

        peerConnection?.createAnswer(object : CommonSdpObserver("createAnswer") {
            override fun onCreateSuccess(sessionDescription: SessionDescription) {
                super.onCreateSuccess(sessionDescription)

                // Branch for modes other than single: drains this peer's queue in arrival order,
                // then opens the gate so later candidates skip the queue; e.g. three queued
                // candidates are added here and addCount rises by three.
                if (mode !== "single") {
                    while (hashCandidatesQueue[fromSocketId]?.size ?: 0 > 0) {
                        val candidate = hashCandidatesQueue[fromSocketId]?.remove()
                        peerConnection.addIceCandidate(candidate)
                        Timber.d("addIce ${addCount++}")
                    }

                    hashCanReleaseCandidate[fromSocketId] = true
                }else{
                    while (candidatesQueue.size > 0) {
                        peerConnection.addIceCandidate(candidatesQueue.remove())
                        Timber.d("addIce ${addCount++}")
                    }
                    canReleaseCandidate = true
                }

                // The answer becomes the local description and is then sent to the requester
                // through signalling.
                peerConnection.setLocalDescription(
                    CommonSdpObserver("setLocalDescription"),
                    sessionDescription
                )

                signallingManager?.createAnswer(fromSocketId, sessionDescription)
            }

        }, sdpConstraints)

        // Stored after createAnswer is started; in multiple mode onIceCandidate drops candidates
        // from this id until this entry exists.
        assignConnection(fromSocketId, peerConnection)

        listener?.onRequestSource()
    }

    fun setLocalView(surfaceViewRenderer: SurfaceViewRenderer?) {
        localSurfaceViewRenderer = surfaceViewRenderer
        // Renderer shares eglBase's context, and is mirrored to match the front camera that
        // isFrontCamera assumes at start.
        localSurfaceViewRenderer?.init(eglBase?.eglBaseContext, null)
        localSurfaceViewRenderer?.setMirror(true)
        localSurfaceViewRenderer?.setZOrderMediaOverlay(true)

        videoCapturer = VideoCapturerManager(context).createVideoCapturer()
        val surfaceTextureHelper = SurfaceTextureHelper
            .create(surfaceThreadName, eglBase?.eglBaseContext)
        // The source's capturerObserver receives the capturer's frames, which flow into the track
        // built from that source.
        val videoSource =
            videoCapturer?.let { peerConnectionFactory.createVideoSource(it.isScreencast) }
        videoCapturer?.initialize(
            surfaceTextureHelper,
            context,
            videoSource?.capturerObserver
        )
        val localVideoTrack: VideoTrack =
            peerConnectionFactory.createVideoTrack(videoTrackId, videoSource)
        // The track feeds the local preview only when a renderer was given.
        if (localSurfaceViewRenderer != null) {
            Timber.i("Web RTC localSurfaceViewRenderer not null")
            localVideoTrack.addSink(localSurfaceViewRenderer)
        }
        // Capture requested at 480 wide, 640 high, 30 frames per second; setCameraOn uses the same
        // values.
        videoCapturer?.startCapture(480, 640, 30)
        localMediaStream.addTrack(localVideoTrack)
    }

    fun setLocalAudio() {

        Timber.i("[SourceWebRtc] setLocalAudio")

        try {
            // Noise suppression and echo cancellation are requested as mandatory constraints on
            // the audio source.
            val audioConstraints = MediaConstraints().apply {
                mandatory.add(
                    MediaConstraints.KeyValuePair(
                        "googNoiseSuppression",
                        "true"
                    )
                )
                mandatory.add(
                    MediaConstraints.KeyValuePair(
                        "googEchoCancellation",
                        "true"
                    )
                )
            }

            val newAudioSource = peerConnectionFactory.createAudioSource(audioConstraints)
            val localAudioTrack: AudioTrack =
                peerConnectionFactory.createAudioTrack(audioId, newAudioSource)

            localMediaStream.addTrack(localAudioTrack)
            // Inside apply, mode, isSpeakerphoneOn and isMicrophoneMute are AudioManager's; their
            // prior values are saved so stopMediaStream can restore them.
            audioManager = (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).apply {
                savedAudioMode = mode
                savedIsSpeakerPhoneOn = isSpeakerphoneOn

                savedIsMicrophoneMute = isMicrophoneMute

                // Request audio focus before making any device switch.
                val focusRequestResult = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()

                    audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(audioAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(onAudioFocusChangeListener)
                        .build()
                    requestAudioFocus(audioFocusRequest!!)
                } else {
                    requestAudioFocus(
                        onAudioFocusChangeListener, AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN
                    )
                }
                if (focusRequestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Timber.i("Audio focus request granted for VOICE_CALL streams")
                } else {
                    Timber.i("Audio focus request failed")
                }

                // Headset plugging toggles the speakerphone from here on; stopMediaStream
                // unregisters the receiver.
                registerHeadsetPlugIntentFilter()

                // Start by setting MODE_IN_COMMUNICATION as default audio mode. It is
                // required to be in this mode when playout and/or recording starts for
                // best possible VoIP performance.
                mode = AudioManager.MODE_IN_COMMUNICATION
                isSpeakerphoneOn = true

                // Voice-call volume set one step below maximum without sound or vibration; e.g. a
                // maximum of 7 gives 6.
                setStreamVolume(AudioManager.STREAM_VOICE_CALL, getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) - 1, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE)
                // Assigned last, so a non-null audioManager means focus was requested and, on API
                // 26 and up, audioFocusRequest was set.
                audioManager = this
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Only camera capturers can switch; otherwise the call does nothing.
     */
    fun switchCamera() {
        (videoCapturer as? CameraVideoCapturer)?.switchCamera(object :
            CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(p0: Boolean) {
                // Flag flipped only on success, and the preview is mirrored only for the front
                // camera.
                isFrontCamera = !isFrontCamera
                localSurfaceViewRenderer?.setMirror(isFrontCamera)
            }

            override fun onCameraSwitchError(p0: String?) {
            }
        })
    }

    /**
     * Null until setLocalAudio has stored an AudioManager.
     */
    fun isMicrophoneMute(): Boolean? {
        return audioManager?.isMicrophoneMute
    }

    fun setCameraOn() {
        videoCapturer?.startCapture(480, 640, 30)
        localMediaStream.videoTracks.forEach {
            it.setEnabled(true)
        }
    }

    /**
     * Stops capture and disables every video track, so peers stop receiving frames until
     * setCameraOn restarts both.
     */
    fun setCameraOff() {
        localSurfaceViewRenderer?.clearImage()
        videoCapturer?.stopCapture()
        localMediaStream.videoTracks.forEach {
            it.setEnabled(false)
        }
    }

    fun setMicrophoneOn() {
        audioManager?.isMicrophoneMute = false
        localMediaStream.audioTracks.forEach {
            it.setEnabled(true)
        }
    }

    /**
     * Mutes the system microphone and disables the audio tracks; before setLocalAudio only the
     * tracks change.
     */
    fun setMicrophoneOff() {
        audioManager?.isMicrophoneMute = true
        localMediaStream.audioTracks.forEach {
            it.setEnabled(false)
        }
    }

    private var audioFocusRequest: AudioFocusRequest? = null

    private var savedAudioMode: Int? = AudioManager.MODE_NORMAL
    private var savedIsSpeakerPhoneOn: Boolean? = false
    private var savedIsMicrophoneMute: Boolean? = false

    /**
     * Focus changes are only logged; playback is never paused or ducked in response.
     */
    private val onAudioFocusChangeListener =
        AudioManager.OnAudioFocusChangeListener { focusChange ->
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> Timber.d("AudioFocusChange AUDIOFOCUS_GAIN")
                AudioManager.AUDIOFOCUS_LOSS -> Timber.d("AudioFocusChange AUDIOFOCUS_LOSS")
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> Timber.d("AudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT")
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> Timber.d("AudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK")

            }
        }

    private fun registerHeadsetPlugIntentFilter() {
        val filter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
        wiredHeadsetReceiver = object : BroadcastReceiver() {
            private val STATE_UNPLUGGED = 0
            private val STATE_PLUGGED = 1
            private val HAS_NO_MIC = 0
            private val HAS_MIC = 1
            override fun onReceive(context: Context, intent: Intent) {
                // A missing state extra counts as unplugged, which turns the speakerphone on.
                val state = intent.getIntExtra("state", STATE_UNPLUGGED)
                val microphone = intent.getIntExtra("microphone", HAS_NO_MIC)
                val name = intent.getStringExtra("name")
                Timber.tag(this@SourceWebRtcManagerMulti.tag).d("isPlugged: $state name: $name hasMic: $microphone")
                if (state == STATE_UNPLUGGED) {
                    audioManager?.isSpeakerphoneOn = true
                } else if (state == STATE_PLUGGED) {
                    audioManager?.isSpeakerphoneOn = false
                } else {
                    Timber.tag(this@SourceWebRtcManagerMulti.tag).e("Invalid state")
                }
            }
        }
        context.registerReceiver(wiredHeadsetReceiver, filter)
    }


    /**
     * Prepares the renderer on the shared context; no track is attached here.
     */
    fun setRemoteView(surfaceViewRenderer: SurfaceViewRenderer) {
        surfaceViewRenderer.init(eglBase?.eglBaseContext, null)
        surfaceViewRenderer.setMirror(false)
        surfaceViewRenderer.setEnableHardwareScaler(true)
    }

    private fun sendIceCandidate(fromSocketId: String?, iceCandidate: IceCandidate?) {
        signallingManager?.sendIceCandidate(fromSocketId, iceCandidate)
        Timber.d("sendIceCandidate " + sendCount++)
    }

    /**
     * Closes connections by mode, stops capture and audio, then releases the GL context on the UI
     * thread; the context must be an AppCompatActivity or the cast throws.
     */
    fun destroy() {
        Timber.i("[SOURCE] destroy webRTC source")
        if(mode === "multiple") closeAllPeerConnection() else stopSource()
        stopMediaStream()
        (context as AppCompatActivity).runOnUiThread {
            eglBase?.release()
            eglBase = null
        }
    }

    /**
     * Multiple mode is never busy; single mode is busy whenever a connection is held.
     */
    private fun isSourceBusy(fromSocketId: String): Boolean {
        return this.mode === "single" && peerConnection != null
    }

    private fun isPeerExists(fromSocketId: String): Boolean {
        return if (this.mode === "single") peerConnection != null else peerConnections[fromSocketId] != null
    }

    private fun assignConnection(fromSocketId: String, peer: PeerConnection?) {
        if (this.mode === "multiple") {
            peerConnections[fromSocketId] = peer
        } else {
            peerConnection = peer
        }
    }

    /**
     * Disposal runs on the UI thread, but the candidate gate and queue reset at once, so the next
     * single-mode request starts with an empty queue.
     */
    private fun stopSource() {
        (context as AppCompatActivity).runOnUiThread {
            peerConnection?.dispose()
            peerConnection = null
        }

        fromSocketId = null
        canReleaseCandidate = false
        candidatesQueue.clear()

        signallingManager?.serviceStopped()
        listener?.onStopVideo()
    }

    /**
     * Removes the peer's entry and closes its gate; its candidate queue entry is kept.
     */
    private fun closePeerConnection(fromSocketId: String) {
        (context as AppCompatActivity).runOnUiThread {
                if(peerConnections.containsKey(fromSocketId)) {
                    peerConnections.get(fromSocketId)?.close()
                    peerConnections.put(fromSocketId, null )
                    peerConnections.remove(fromSocketId)

                    hashCanReleaseCandidate[fromSocketId] = false
                }
        }
    }

    /**
     * Keys stay mapped to null, so isPeerExists sees no peer, while each peer's queue becomes a
     * fresh empty list and every gate closes.
     */
    private fun closeAllPeerConnection() {
        (context as AppCompatActivity).runOnUiThread {
            peerConnections.forEach {
                    val key = it.key
                    peerConnections.get(key)?.close()
                    peerConnections.put(key, null)
            }
        }

        hashCandidatesQueue.forEach{
            val key = it.key
            hashCandidatesQueue.get(key)?.clear()
            hashCandidatesQueue[key] = LinkedList()
        }

        hashCanReleaseCandidate.forEach {
            val key = it.key
            hashCanReleaseCandidate[key] = false
        }

        signallingManager?.serviceStopped()
        listener?.onStopVideo()
    }

    /**
     * Capture is stopped before the capturer is disposed.
     */
    private fun stopMediaStream() {
        videoCapturer?.let {
            it.stopCapture()
            it.dispose()
        }
        videoCapturer = null

        // restore the audio settings saved in setLocalAudio
        audioManager?.let {
            it.isMicrophoneMute = savedIsMicrophoneMute ?: false
            it.isSpeakerphoneOn = savedIsSpeakerPhoneOn ?: false
            it.mode = savedAudioMode ?: AudioManager.MODE_NORMAL
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // audioManager is non-null only after setLocalAudio assigned audioFocusRequest, so
                // on API 26 and up the request is present here.
                it.abandonAudioFocusRequest(audioFocusRequest!!)
            } else {
                it.abandonAudioFocus(onAudioFocusChangeListener)
            }
        }
        audioManager = null

        wiredHeadsetReceiver?.let {
            context.unregisterReceiver(it)
        }
        wiredHeadsetReceiver = null
    }

    /**
     * Candidate JSON carries sdpMid, sdpMLineIndex and candidate, read into an IceCandidate for
     * the sender named by from.
     */
    override fun onIceCandidate(data: JSONObject) {
        val fromSocketId = data.getString("from")
        Timber.i("[SOURCE] onIceCandidate (receive), from: $fromSocketId, data: $data")
        val jsonObject = data.getJSONObject("candidate")
        val iceCandidate = IceCandidate(
            jsonObject.getString("sdpMid"),
            jsonObject.getInt("sdpMLineIndex"),
            jsonObject.getString("candidate")
        )
        // Before the answer the candidate waits in candidatesQueue; e.g. two early candidates give
        // queue size 2 and are added once createAnswer succeeds.
        if (mode === "single") {
            if (canReleaseCandidate) {
                peerConnection?.addIceCandidate(iceCandidate)
                Timber.d("addIce " + addCount++)
            } else {
                candidatesQueue.add(iceCandidate)
                Timber.d("addQueue " + candidatesQueue.size)
            }
        } else if(peerConnections.containsKey(fromSocketId)) {
                // Candidates from ids with no entry in peerConnections are ignored. Known ids
                // queue (in a queue made for a new id) until their answer has been created, then go
                // straight to their connection.
                if (hashCanReleaseCandidate[fromSocketId] ?: false == true) {
                    peerConnections[fromSocketId]?.addIceCandidate(iceCandidate)
                    Timber.d("addIce " + addCount++)
                } else {
                    hashCandidatesQueue.getOrPut(fromSocketId) { LinkedList() }?.add(iceCandidate)
                    Timber.d("addQueue " + hashCandidatesQueue[fromSocketId]?.size)
                }
        }
    }

    /**
     * Single mode tears down its only connection; otherwise just the sender's connection is
     * closed.
     */
    override fun onStopSource(data: JSONObject) {
        val fromSocketId = data.getString("from")

        Timber.i("[SOURCE] onStopSource : dispose $fromSocketId connection")
        if (mode === "single" )  stopSource() else  closePeerConnection(fromSocketId ?: "")
    }

    override fun onInvite(data: JSONObject) {

    }

    override fun onAcceptCalling(data: JSONObject) {
    }

    override fun onRejectCalling(data: JSONObject) {
    }

    override fun onCancelCalling(data: JSONObject) {
    }

    override fun onCloseRoom(data: JSONObject) {
    }

    override fun onSinkDisconnect(data: JSONObject) {
    }

    /**
     * Per-connection callbacks tied to one requester's socket id.
     */
    private inner class CreatePeerConnectionObserver(private val fromSocketId: String?) :
        PeerConnection.Observer {
        override fun onSignalingChange(p0: PeerConnection.SignalingState?) {
            Timber.d("onSignalingChange")
        }

        override fun onIceConnectionChange(p0: PeerConnection.IceConnectionState?) {
            Timber.d("onIceConnectionChange ${p0?.name}")

            // A closed or failed ICE state tears down this connection the same way onStopSource
            // does.
            if(p0 == PeerConnection.IceConnectionState.CLOSED || p0 == PeerConnection.IceConnectionState.FAILED) {
                if (mode === "single" )  stopSource()
                else closePeerConnection(fromSocketId ?: "")
            }
        }

        override fun onIceConnectionReceivingChange(p0: Boolean) {
            Timber.d("onIceConnectionReceivingChange")
        }

        override fun onIceGatheringChange(p0: PeerConnection.IceGatheringState?) {
            Timber.d("onIceGatheringChange ${p0?.name}")
        }

        /**
         * Locally gathered candidates are relayed through signalling to this connection's
         * requester.
         */
        override fun onIceCandidate(iceCandidate: IceCandidate?) {
            Timber.i("[SOURCE] onIceCandidate (send), to: $fromSocketId, data: $iceCandidate")

            sendIceCandidate(fromSocketId, iceCandidate)
        }

        override fun onIceCandidatesRemoved(p0: Array<out IceCandidate>?) {
            Timber.d("onIceCandidatesRemoved")
        }

        /**
         * Streams from the remote peer are handed to the listener.
         */
        override fun onAddStream(mediaStream: MediaStream?) {
            Timber.d("onAddStream")
            listener?.onPeerConnectionAddStream(mediaStream)
        }

        override fun onRemoveStream(p0: MediaStream?) {
            Timber.d("onRemoveStream")
        }

        override fun onDataChannel(p0: DataChannel?) {
            Timber.d("onDataChannel")
        }

        override fun onRenegotiationNeeded() {
            Timber.d("onRenegotiationNeeded")
        }

        override fun onAddTrack(p0: RtpReceiver?, p1: Array<out MediaStream>?) {
            Timber.d("onAddTrack")
        }
    }

    /**
     * Logs SDP results under a tag; failures are only logged and never reach the caller, and the
     * class is open so onRequestSource can extend onCreateSuccess.
     */
    private open inner class CommonSdpObserver(var tag: String) : SdpObserver {
        override fun onCreateSuccess(sessionDescription: SessionDescription) {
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
     * Callbacks to the host: a request was answered, a remote stream arrived, or sending stopped
     * after a teardown.
     */
    interface Listener {
        fun onRequestSource()
        fun onPeerConnectionAddStream(mediaStream: MediaStream?)
        fun onStopVideo()
    }
}
