/*
 * Runs the viewing side of a WebRTC call. At construction it builds a peer connection factory and
 * one local media stream. Callers can then add a microphone track and a camera track to that
 * stream, and createOffer builds a fresh peer connection whose SDP offer goes to the signalling
 * object. Signalling events come back through the Listener methods this class implements: an
 * answer sets the remote description and releases queued local ICE candidates, remote candidates
 * are added to the connection, and status events are passed on to this class's own Listener. The
 * context must be an AppCompatActivity, because stopVideo and release cast it to post peer
 * connection teardown to the UI thread.
 */
package com.lanrovik.kaitomm.care.webrtc.sink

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
import java.util.Queue
import org.json.JSONException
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
import org.webrtc.VideoTrack
import timber.log.Timber

/**
 * Implements the signalling listener, so setSignallingManager registers this instance to receive
 * answers, candidates and status events.
 */
class SinkWebRtcManager(private val context: Context) : SinkSignallingInterface.Listener {
    companion object {
        private const val MEDIA_ID = "mediaId"
        private const val VIDEO_TRACK_ID = "trackId"
        private const val AUDIO_ID = "audioId"
        private const val SURFACE_THREAD_NAME = "CaptureThread"
    }

    /**
     * Filled once in init and passed to every RTCConfiguration that createOffer builds.
     */
    private val peerIceServers = mutableListOf<PeerConnection.IceServer>()
    private var peerConnection: PeerConnection? = null
    private var peerConnectionFactory: PeerConnectionFactory
    private var localSurfaceViewRenderer: SurfaceViewRenderer? = null
    private var remoteSurfaceViewRenderer: SurfaceViewRenderer? = null
    private var listener: Listener? = null
    /**
     * One stream created in init and reused across offers. setLocalAudio and setLocalView add
     * tracks to it, and createOffer moves it from the old connection to the new one.
     */
    private val localMediaStream: MediaStream
    private var audioManager: AudioManager? = null
    /**
     * These three hold the audio state captured in setLocalAudio before it changes mode and
     * speaker; release writes them back.
     */
    private var savedIsMicrophoneMute: Boolean = false
    private var savedIsSpeakerPhoneOn: Boolean = false
    private var savedAudioMode: Int = 0
    private var videoCapturer: VideoCapturer? = null
    private var signallingManager: SinkSignallingInterface? = null
    /**
     * Stays false until an answer has been applied. While it is false, local candidates go into
     * candidatesQueue instead of to signalling. stopVideo sets it back to false.
     */
    private var canReleaseCandidate = false
    private var candidatesQueue: Queue<IceCandidate> = LinkedList()
    /**
     * Counts remote candidates, for logging only; stopVideo resets it.
     */
    private var countAddIceCandidate = 0
    var wiredHeadsetReceiver: BroadcastReceiver? = null
    /**
     * Both flags become OfferToReceive constraints in createOffer, and offerToReceiveAudio also
     * switches setAudioRecording.
     */
    var offerToReceiveVideo = true
    var offerToReceiveAudio = true
    /**
     * Sent in its string form with each offer and with each retry to requestSource.
     */
    var offerType = OfferType.SEND_ONLY
    var audioFocusRequest: AudioFocusRequest? = null

    /**
     * Shared EGL context for the encoder, decoder, capture thread and renderers. release sets it
     * to null after releasing it, and after that createOffer throws.
     */
    private var eglBase: EglBase? = EglBase.create()

    /**
     * toString returns the lowercase direction value rather than the enum name, and that value is
     * what requestSource receives.
     */
    enum class OfferType(private val string: String) {
        SEND_ONLY("sendonly"),
        SEND_RECEIVE("sendrecv");

        override fun toString(): String {
            return this.string
        }
    }

    /**
     * Callbacks for the UI. They are invoked both from signalling events and from the peer
     * connection observer, and release clears the listener before anything else.
     */
    interface Listener {
        fun onSocketConnected()
        fun onSourceDisconnect()
        fun onServiceStopped()
        fun onSocketDisconnect()
        fun onIceConnectionStateDisconnect()
        fun onPeerConnectionAddStream(addedMediaStream: MediaStream)
        fun onWebRtcConnected()
        fun onHandlerError(message: String)
    }

    init {
        /**
         * Init webRTC
         */
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context)
                .createInitializationOptions()
        )
        val peerConnectionFactoryOptions = PeerConnectionFactory.Options()
        // The two true arguments enable the Intel VP8 encoder and H.264 High Profile; the EGL
        // context lets the codecs work with texture frames.
        val videoEncoderFactory =
            DefaultVideoEncoderFactory(eglBase!!.eglBaseContext, true, true)
        val videoDecoderFactory = DefaultVideoDecoderFactory(eglBase!!.eglBaseContext)
        this.peerConnectionFactory = PeerConnectionFactory.builder()
            .setOptions(peerConnectionFactoryOptions)
            .setVideoEncoderFactory(videoEncoderFactory)
            .setVideoDecoderFactory(videoDecoderFactory)
            .createPeerConnectionFactory()

        // This TCP TURN server is always in the list, so every connection can relay over TCP.
        val peerIceServerTCP: PeerConnection.IceServer = PeerConnection.IceServer.builder(
            "turn:turn.example:8541?transport=tcp"
        ).setUsername("YOUR_TURN_USERNAME")
            .setPassword("YOUR_TURN_PASSWORD")
            .createIceServer()
        this.peerIceServers.add(peerIceServerTCP)

        val turnPathTLS = ""
        if (turnPathTLS != "") {
            val peerIceServerTLS: PeerConnection.IceServer = PeerConnection.IceServer.builder(
                turnPathTLS
            ).setUsername("YOUR_TURN_USERNAME")
                .setPassword("YOUR_TURN_PASSWORD")
                .createIceServer()
            this.peerIceServers.add(peerIceServerTLS)
        }

        // Must come after the factory is built. Because the property is a val, it can only be set
        // here.
        this.localMediaStream = this.peerConnectionFactory.createLocalMediaStream(MEDIA_ID)
    }

    fun setSignallingManager(signallingManager: SinkSignallingInterface?) {
        // Either the bound SinkSignallingService or a SinkSignallingManager of its own.
        this.signallingManager = signallingManager
        // Registering this instance is what routes answers, candidates and status events into the
        // onX overrides below.
        signallingManager?.setListener(this)
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * Adds a microphone track and puts the device into call audio mode. Call it once, before
     * createOffer, so the track is in the stream the offer carries.
     */
    fun setLocalAudio() {
        val audioConstraints = MediaConstraints()
        val audioSource: AudioSource = this.peerConnectionFactory.createAudioSource(audioConstraints)
        val audioTrack = peerConnectionFactory.createAudioTrack(AUDIO_ID, audioSource)
        this.localMediaStream.addTrack(audioTrack)
        this.audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // store current audio state
        this.savedAudioMode = this.audioManager!!.mode
        this.savedIsSpeakerPhoneOn = this.audioManager!!.isSpeakerphoneOn
        this.savedIsMicrophoneMute = this.audioManager!!.isMicrophoneMute

        // Request audio focus for VOICE_CALL streams
        val result: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above, focus is requested with a request object. It is kept in
            // audioFocusRequest because release must pass the same object to
            // abandonAudioFocusRequest.
            this.audioFocusRequest =
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(this.onAudioFocusChangeListener)
                    .build()
            audioManager!!.requestAudioFocus(audioFocusRequest!!)
        } else {
            // Older API form; release abandons focus with the same listener instance.
            audioManager!!.requestAudioFocus(
                onAudioFocusChangeListener,
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN
            )
        }
        // A denied or delayed grant is only logged, and setup continues either way; with delayed
        // gain accepted, a delayed result lands in the else branch.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Timber.i("Audio focus request granted for VOICE_CALL streams")
        } else {
            Timber.i("Audio focus request failed")
        }

        // From here on, headset plug events switch the speaker on or off.
        registerHeadsetPlugIntentFilter()

        // Communication mode with the speaker on is the starting state; the headset receiver
        // changes the speaker after this.
        this.audioManager!!.mode = AudioManager.MODE_IN_COMMUNICATION
        this.audioManager!!.isSpeakerphoneOn = true
    }

    /**
     * Focus changes are only logged; losing focus neither mutes nor pauses anything.
     */
    private val onAudioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                Timber.d("AUDIOFOCUS_GAIN")
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                Timber.d("AUDIOFOCUS_LOSS")
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                Timber.d("AUDIOFOCUS_LOSS_TRANSIENT")
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                Timber.d("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK")
            }
        }
    }

    /**
     * Returns null until setLocalAudio has set audioManager; before that, the two setters below do
     * nothing.
     */
    fun isMicrophoneMute(): Boolean? {
        return this.audioManager?.isMicrophoneMute
    }

    fun setMicrophoneOn() {
        this.audioManager?.isMicrophoneMute = false
    }

    fun setMicrophoneOff() {
        this.audioManager?.isMicrophoneMute = true
    }

    /**
     * Creates the camera track and adds it to the local stream. If no capturer can be created, it
     * returns at once and videoCapturer stays null. With a null renderer, capture still starts and
     * the track is still sent; it is only not shown locally.
     */
    fun setLocalView(surfaceViewRenderer: SurfaceViewRenderer?) {
        // create CameraVideoCapture and initialize it
        this.videoCapturer = VideoCapturerManager(context).createVideoCapturer() ?: return
        // The capture thread shares the EGL context with the renderers and codecs.
        val surfaceTextureHelper = SurfaceTextureHelper.create(SURFACE_THREAD_NAME, eglBase?.eglBaseContext
        )
        val videoTrackSource: VideoSource = this.peerConnectionFactory.createVideoSource(this.videoCapturer!!.isScreencast())
        // The capturer feeds frames into the source through capturerObserver, so it has to be
        // initialized before startCapture below.
        this.videoCapturer?.initialize(surfaceTextureHelper, context, videoTrackSource.capturerObserver)
        val videoTrack: VideoTrack = this.peerConnectionFactory.createVideoTrack(VIDEO_TRACK_ID, videoTrackSource)

        surfaceViewRenderer?.let {
            // setup CameraVideoCapture to VideoTrack
            this.localSurfaceViewRenderer = it
            this.localSurfaceViewRenderer?.apply {
                init(eglBase?.eglBaseContext, null)
                // The local view is mirrored and the remote view is not. setZOrderMediaOverlay
                // puts this view above the remote renderer where they overlap.
                setMirror(true)
                setEnableHardwareScaler(true)
                setZOrderMediaOverlay(true)
            }
            videoTrack.addSink(this.localSurfaceViewRenderer)
        }

        // start CameraVideoCapture
        this.videoCapturer?.startCapture(1024, 720, 30)
        // createOffer adds the whole stream, so a track added here before the offer is part of it.
        localMediaStream.addTrack(videoTrack)
    }

    /**
     * Initializes the given renderer with the shared EGL context, unmirrored, and keeps it; a null
     * renderer is simply stored as null.
     */
    fun setRemoteView(surfaceViewRenderer: SurfaceViewRenderer?) {
        surfaceViewRenderer?.apply {
            init(eglBase?.eglBaseContext, null)
            setMirror(false)
            setEnableHardwareScaler(true)
        }
        this.remoteSurfaceViewRenderer = surfaceViewRenderer
    }

    /**
     * Builds a receiver for wired headset events: the speaker goes on when the headset is
     * unplugged and off when it is plugged in, so audio follows the headset. Each setLocalAudio
     * call registers a new receiver, and release unregisters it.
     */
    private fun registerHeadsetPlugIntentFilter() {
        val intentFilter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
        this.wiredHeadsetReceiver = object : BroadcastReceiver() {
            private var STATE_UNPLUGGED = 0
            private val STATE_PLUGGED = 1
            private var HAS_NO_MIC = 0
            private val HAS_MIC = 1
            override fun onReceive(context: Context, intent: Intent) {
                // A missing extra counts as unplugged and as having no microphone, and the
                // microphone value is only logged. A state of 1 turns the speaker off, and a value
                // such as 2 is logged as invalid with the speaker left unchanged.
                val state: Int = intent.getIntExtra("state", STATE_UNPLUGGED)
                val microphone: Int = intent.getIntExtra("microphone", HAS_NO_MIC)
                val name: String? = intent.getStringExtra("name")
                Timber.i("isPlugged: $state name: $name hasMic: $microphone")
                if (state == STATE_UNPLUGGED) {
                    audioManager?.isSpeakerphoneOn = true
                } else if (state == STATE_PLUGGED) {
                    audioManager?.isSpeakerphoneOn = false
                } else {
                    Timber.e("Invalid state")
                }
            }
        }
        context.registerReceiver(this.wiredHeadsetReceiver, intentFilter)
    }

    /**
     * Builds a fresh peer connection and starts an offer; createOfferSdpObserver does the rest.
     * onServiceStarted and onRegister both call this, so each repeat replaces the current
     * connection. It throws once release has cleared eglBase.
     */
    fun createOffer() {
        if (this.eglBase == null)
            throw Exception("WebRtcManager is release")

        Timber.d("createOffer")
        // Constraint values are strings, so the flags are written as true or false text.
        val receiveVideo = if (this.offerToReceiveVideo) "true" else "false"
        val receiveAudio = if (this.offerToReceiveAudio) "true" else "false"
        val mediaConstraints = MediaConstraints()
        mediaConstraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", receiveVideo))
        mediaConstraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", receiveAudio))
        peerConnection?.let {
            Timber.d("[SinkWebRtc] peerConnection exists >>> dispose it")
            // Taken out first, so that disposing the old connection leaves the local stream to the new one.
            it.removeStream(localMediaStream)
            it.dispose()
        }
        // Each new connection uses the same ICE server list and the one observer instance defined
        // below.
        peerConnection = peerConnectionFactory.createPeerConnection(
            PeerConnection.RTCConfiguration(peerIceServers), createPeerConnectionObserver
        )
        // Recording is switched by offerToReceiveAudio, not by whether setLocalAudio added a
        // microphone track.
        peerConnection?.setAudioRecording(this.offerToReceiveAudio)
        peerConnection?.addStream(localMediaStream)
        peerConnection?.createOffer(this.createOfferSdpObserver, mediaConstraints)
    }

    /**
     * Applies the answer, sends every queued local candidate, then opens the gate so later
     * candidates go out at once. The queue is flushed as soon as setRemoteDescription is issued;
     * its result only reaches the logging observer.
     */
    private fun setRemoteSdp(sdp: SessionDescription?) {
        this.peerConnection?.setRemoteDescription(CommonSdpObserver("setRemoteDescription"), sdp)

        // flush the candidatesQueue
        while (this.candidatesQueue.size > 0) {
            val iceCandidate: IceCandidate = this.candidatesQueue.remove()
            this.signallingManager?.sendIceCandidate(iceCandidate)
        }

        this.canReleaseCandidate = true
    }

    /**
     * Remote candidates are added at once and have no queue of their own. With peerConnection
     * null, a candidate is dropped but still counted.
     */
    private fun addIceCandidate(iceCandidate: IceCandidate?) {
        this.peerConnection?.addIceCandidate(iceCandidate)
        this.countAddIceCandidate++
        Timber.i("addIceCandidate $countAddIceCandidate")
    }

    /**
     * One observer shared by every connection createOffer builds; each override calls super first
     * so the event is logged.
     */
    private val createPeerConnectionObserver: PeerConnection.Observer =
        object : CommonPeerConnectionObserver("createPeerConnection") {
            override fun onIceCandidate(iceCandidate: IceCandidate) {
                super.onIceCandidate(iceCandidate)

                // send local ice candidates once the remote description is set, queue them until then
                if (canReleaseCandidate) {
                    signallingManager?.sendIceCandidate(iceCandidate)
                } else {
                    candidatesQueue.add(iceCandidate)
                }
            }

            // Remote media arrives as a stream, and the listener decides where to render it.
            override fun onAddStream(mediaStream: MediaStream) {
                super.onAddStream(mediaStream)
                listener?.onPeerConnectionAddStream(mediaStream)
            }

            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
                super.onIceConnectionChange(newState)
                // CLOSED and FAILED are both reported as a disconnect. DISCONNECTED and all other
                // states fall into the empty branch.
                when (newState) {
                    PeerConnection.IceConnectionState.CLOSED,
                    PeerConnection.IceConnectionState.FAILED -> {
                        listener?.onIceConnectionStateDisconnect()
                    }
                    PeerConnection.IceConnectionState.CONNECTED -> {
                        // send event Connected
                        listener?.onWebRtcConnected()
                    }
                    else -> {
                    }
                }
            }
        }

    /**
     * On a created offer, it sets the offer as the local description and sends it through
     * requestSource with the offer type string. A creation failure is only logged by the base
     * class, so a failed offer sends nothing.
     */
    private val createOfferSdpObserver: SdpObserver = object : CommonSdpObserver("createOffer") {
        override fun onCreateSuccess(sessionDescription: SessionDescription) {
            super.onCreateSuccess(sessionDescription)
            Timber.i("sdpOffer = ${sessionDescription.description}")
            // Set the offer SessionDescription as local and send it to the source
            this@SinkWebRtcManager.peerConnection?.setLocalDescription(
                CommonSdpObserver("setLocalDescription"),
                sessionDescription
            )
            // requestSource is called without waiting for setLocalDescription to complete.
            signallingManager?.requestSource(sessionDescription, this@SinkWebRtcManager.offerType.toString())
        }
    }

    /**
     * An SdpObserver that only logs; subclasses override the callbacks that must act. It is an
     * inner class so those subclasses can reach the manager's fields.
     */
    open inner class CommonSdpObserver(var tag: String) : SdpObserver {
        override fun onCreateSuccess(sessionDescription: SessionDescription) {
            Timber.i("$tag onCreateSuccess")
        }

        override fun onSetSuccess() {
            Timber.i("$tag onSetSuccess")
        }

        override fun onCreateFailure(msg: String) {
            Timber.i("$tag onCreateFailure $msg")
        }

        override fun onSetFailure(msg: String) {
            Timber.i("$tag onSetFailure $msg")
        }
    }

    /**
     * A PeerConnection.Observer that only logs; each callback writes its tag and the event name.
     */
    open inner class CommonPeerConnectionObserver(var tag: String) : PeerConnection.Observer {
        override fun onSignalingChange(signalingState: PeerConnection.SignalingState) {
            Timber.i("$tag onSignalingChange")
        }

        override fun onIceConnectionChange(iceConnectionState: PeerConnection.IceConnectionState) {
            Timber.i("$tag onIceConnectionChange " + iceConnectionState.name)
        }

        override fun onIceConnectionReceivingChange(b: Boolean) {
            Timber.i("$tag onIceConnectionReceivingChange")
        }

        override fun onIceGatheringChange(iceGatheringState: PeerConnection.IceGatheringState) {
            Timber.i("$tag onIceGatheringChange")
        }

        override fun onIceCandidate(iceCandidate: IceCandidate) {
            Timber.i("$tag onIceCandidate")
        }

        override fun onIceCandidatesRemoved(iceCandidates: Array<IceCandidate>) {
            Timber.i("$tag onIceCandidatesRemoved")
        }

        override fun onAddStream(mediaStream: MediaStream) {
            Timber.i("$tag onAddStream")
        }

        override fun onRemoveStream(mediaStream: MediaStream) {
            Timber.i("$tag onRemoveStream")
        }

        override fun onDataChannel(dataChannel: DataChannel) {
            Timber.i("$tag onDataChannel")
        }

        override fun onRenegotiationNeeded() {
            Timber.i("$tag onRenegotiationNeeded")
        }

        override fun onAddTrack(rtpReceiver: RtpReceiver, mediaStreams: Array<MediaStream>) {
            Timber.i("$tag onAddTrack")
        }
    }

    override fun onSocketConnected() {
        this.listener?.onSocketConnected()
    }

    override fun onSocketDisconnect() {
        this.listener?.onSocketDisconnect()
    }

    /**
     * Reads the answer SDP from sdpAnswer. If the key is missing, the JSONException is caught and
     * printed, no remote description is set, and queued candidates stay queued.
     */
    override fun onResponseReady(data: JSONObject) {
        Timber.i("onResponseReady")
        try {
            setRemoteSdp(
                SessionDescription(
                    SessionDescription.Type.ANSWER,
                    data.getString("sdpAnswer")
                )
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Resends the offer already set as the local description instead of making a new one. It needs
     * a peer connection from an earlier createOffer; without one, the non-null assertion throws.
     */
    override fun onRetryDirect() {
        this.signallingManager?.requestSource(this.peerConnection!!.localDescription, this@SinkWebRtcManager.offerType.toString())
    }

    /**
     * This and the other error callbacks below each pass a fixed message to onHandlerError, ending
     * with the error kind in English.
     */
    override fun onResponseError() {
        listener?.onHandlerError("ไม่สามารถเชื่อมต่อกับระบบได้ กรุณาติดต่อผู้ดูแล Response Error")
    }

    override fun onServiceError() {
        listener?.onHandlerError("ไม่สามารถเชื่อมต่อกับระบบได้ กรุณาติดต่อผู้ดูแล Service Error")
    }

    override fun onReceiveIceCandidate(data: JSONObject) {
        try {
            // Expects a nested candidate object with sdpMid, sdpMLineIndex and candidate. If any
            // field is missing, the exception is caught and that candidate is skipped.
            val iceCandidate: JSONObject = data.getJSONObject("candidate")
            this.addIceCandidate(
                IceCandidate(
                    iceCandidate.getString("sdpMid"), iceCandidate.getInt("sdpMLineIndex"),
                    iceCandidate.getString("candidate")
                )
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun onServiceStarted() {
        Timber.i("[SinkWebRtc] onServiceStarted >>> createOffer")
        // A started service triggers the first offer.
        this.createOffer()
    }

    override fun onServiceStopped() {
        this.listener?.onServiceStopped()
    }

    override fun onSourceDisconnect() {
        this.listener?.onSourceDisconnect()
    }

    /**
     * With data present but a key missing, getString throws, and nothing in this method catches
     * it.
     */
    override fun onRegister(data: JSONObject?) {
        val from: String = data?.getString("from") ?: ""
        val robotId: String = data?.getString("robotId") ?: ""
        // Offers again only when from contains video and robotId matches the signalling manager's
        // robot. For example, from video-source with a matching id calls createOffer, while from
        // audio does nothing.
        if (from.contains("video") && robotId == this.signallingManager?.getRobotId()) {
            Timber.i("[SinkWebRtc] onRegister robot: $robotId >>> createOffer")
            this.createOffer()
        }
    }

    override fun onTimeout() {
        listener?.onHandlerError("ไม่สามารถเชื่อมต่อคนไข้ได้ กรุณาตรวจสอบและลองใหม่อีกครั้ง Timeout")
    }

    override fun onSourceBusy() {
        listener?.onHandlerError("ไม่สามารถเชื่อมต่อคนไข้ได้ เนื่องจากถูกใช้งานอยูู่ Source Busy")
    }

    /**
     * Ends the call but keeps the factory, local stream, capturer and audio setup, so createOffer
     * can run again. Disposing the connection is posted to the UI thread, while the candidate
     * state is reset at once and the source is told to stop.
     */
    fun stopVideo() {
        (this.context as AppCompatActivity).runOnUiThread {
            peerConnection?.dispose()
            peerConnection = null
        }

        // Closing the gate makes the next connection queue its candidates until its own answer
        // arrives.
        this.canReleaseCandidate = false
        this.candidatesQueue.clear()
        this.countAddIceCandidate = 0
        this.signallingManager?.stopSource()
    }

    /**
     * Release clears the listener first so no callbacks are delivered during teardown. It then
     * stops the capturer, restores the saved audio state, and disposes any live peer connection and
     * the factory before it releases EGL.
     */
    fun release() {
        Timber.i("release")
        this.listener = null

        this.videoCapturer?.let {
            it.stopCapture()
            it.dispose()
        }
        this.videoCapturer = null

        this.audioManager?.let {
            // restore audio state
            it.isMicrophoneMute = this.savedIsMicrophoneMute
            it.isSpeakerphoneOn = this.savedIsSpeakerPhoneOn
            it.mode = this.savedAudioMode
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The request object was stored by setLocalAudio, which is also where audioManager
                // gets set, so it is present whenever this branch runs.
                it.abandonAudioFocusRequest(this.audioFocusRequest!!)
            } else {
                it.abandonAudioFocus(onAudioFocusChangeListener)
            }
            // The receiver is registered in setLocalAudio together with audioManager, so it is
            // unregistered in this same branch.
            this.context.unregisterReceiver(this.wiredHeadsetReceiver)
            this.wiredHeadsetReceiver = null
        }
        this.audioManager = null

        // Acts only if the receiver was not already unregistered above.
        this.wiredHeadsetReceiver?.let { this.context.unregisterReceiver(this.wiredHeadsetReceiver) }
        this.wiredHeadsetReceiver = null

        (this.context as AppCompatActivity).runOnUiThread {
            // Posted to the UI thread, so the connection, factory and EGL are torn down after
            // release returns. The connection is disposed before the factory that created it, and
            // EGL is released last.
            this@SinkWebRtcManager.peerConnection?.dispose()
            this@SinkWebRtcManager.peerConnection = null
            this@SinkWebRtcManager.peerConnectionFactory.dispose()
            this@SinkWebRtcManager.eglBase?.release()
            this@SinkWebRtcManager.eglBase = null
        }
    }
}
