/*
 * Shows the local camera feed and runs a multi-peer WebRTC source session from a fragment.
 * newInstance stores the arguments, and onCreate reads them back. onActivityCreated then fills the
 * optional header from the token repository, builds SourceWebRtcManagerMulti with the source mode
 * and attaches the local renderer. It also enables audio and the microphone, then starts and binds
 * SourceSignallingService. Once the binding connects, the service is handed to the manager for
 * signalling. Camera and microphone toggles delegate to the manager, and onDestroy tears down the
 * manager, renderer and binding.
 */
package com.lanrovik.kaitomm.care.ui.room

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.enum_.Role
import com.lanrovik.kaitomm.care.webrtc.source.SourceSignallingService
import com.lanrovik.kaitomm.care.webrtc.source.SourceWebRtcManagerMulti

import org.webrtc.SurfaceViewRenderer

/**
 * Bundle keys shared by newInstance when writing arguments and onCreate when reading them, so both
 * sides stay in step.
 */
private const val ROBOT_ID = "robotId"
private const val VIDEO_ID = "videoId"
private const val SOURCE_MODE = "sourceMode"
private const val SHOW_HEADER = "showHeader"

class VideoSourceFragment : Fragment() {
    private var robotId: String? = null
    private var videoId: String? = null
    private var surface: SurfaceViewRenderer? = null
    private var layoutVideoOff: View? = null
    /**
     * Assigned only in onActivityCreated; calling a toggle, switchCamera or onDestroy before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var webRtcManager: SourceWebRtcManagerMulti

    private var nameText: TextView? = null

    /**
     * The "single" default only survives when no arguments bundle exists; otherwise onCreate
     * overwrites it with the stored value, which is null if newInstance was given null.
     */
    private var sourceMode: String? = "single"
    private var showHeader = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            robotId = it.getString(ROBOT_ID)
            videoId = it.getString(VIDEO_ID)
            sourceMode = it.getString(SOURCE_MODE)
            showHeader = it.getBoolean(SHOW_HEADER)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_video, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)


        setHeader()

        surface = view?.findViewById(R.id.surface_view)
        layoutVideoOff = view?.findViewById(R.id.layout_video_off)

        // The manager needs the source mode at construction, so arguments must already have been
        // read in onCreate.
        webRtcManager = SourceWebRtcManagerMulti(requireContext(), sourceMode)
        webRtcManager.setLocalView(surface)

        webRtcManager.setLocalAudio()
        webRtcManager.setMicrophoneOn()

        // A started service keeps running after unbindService in onDestroy, until it is stopped;
        // binding alone would tie its lifetime to this fragment.
        requireContext().startService(
            Intent(requireContext(), SourceSignallingService::class.java).apply {
                action = "action.START_SOCKET"
            })

        val intent = Intent(requireContext(), SourceSignallingService::class.java)
        // BIND_AUTO_CREATE creates the service if needed; the manager receives signalling only
        // later, when onServiceConnected fires asynchronously.
        requireContext().bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        super.onDestroy()
        webRtcManager.destroy()
        surface?.release()
        // Must pass the same connection object given to bindService.
        requireContext().unbindService(connection)
    }

    fun switchCamera() {
        webRtcManager.switchCamera()
    }

    fun setCameraOn() {
        // INVISIBLE hides the video-off overlay but keeps its layout space, unlike GONE.
        layoutVideoOff?.visibility = View.INVISIBLE
        webRtcManager.setCameraOn()
    }

    fun setCameraOff() {
        layoutVideoOff?.visibility = View.VISIBLE
        webRtcManager.setCameraOff()
    }

    fun setMicrophoneOn() {
        webRtcManager.setMicrophoneOn()
    }

    fun setMicrophoneOff() {
        webRtcManager.setMicrophoneOff()
    }


    private fun setHeader() {

        val header: View? = view?.findViewById(R.id.card_header)
        nameText = view?.findViewById(R.id.text_person_name)
        nameText?.text = KaitommTokenRepository.fullName
        val imageRole: ImageView? = view?.findViewById(R.id.img_role)
        val roleText: TextView? = view?.findViewById(R.id.text_person_role)

        // All three handled branches set the same icon and differ only in the role label; any
        // other role leaves the layout defaults untouched.
        when (KaitommTokenRepository.getRole()) {
            Role.HOSPITAL_PATIENT, Role.HOME_PATIENT -> {
                imageRole?.setImageDrawable(
                    resources.getDrawable(
                        R.drawable.ic_person_24,
                        requireContext().theme
                    )
                )
                roleText?.setText(resources.getText(R.string.role_patient))
            }
            Role.NURSE     -> {
                imageRole?.setImageDrawable(
                    resources.getDrawable(
                        R.drawable.ic_person_24,
                        requireContext().theme
                    )
                )
                roleText?.setText(resources.getText(R.string.role_nurse))
            }
            Role.DOCTOR    -> {
                imageRole?.setImageDrawable(
                    resources.getDrawable(
                        R.drawable.ic_person_24,
                        requireContext().theme
                    )
                )
                roleText?.setText(resources.getText(R.string.role_doctor))
            }
            else           -> {
            }
        }

        if (showHeader) {
            header?.visibility = View.VISIBLE
        } else {
            // GONE removes the header from layout entirely, so the video takes its space.
            header?.visibility = View.GONE

        }
    }


    private var signallingService: SourceSignallingService? = null
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The cast requires the binder to be SourceSignallingService.LocalBinder and throws
            // ClassCastException otherwise.
            val binder = service as SourceSignallingService.LocalBinder
            signallingService = binder.service
            webRtcManager.setSignallingManager(signallingService)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Only the fragment's reference is cleared; the manager keeps the service it was
            // given.
            signallingService = null
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(
            robotId: String, videoId: String, sourceMode: String? = "single",
            showHeader: Boolean? = null
        ) =
            VideoSourceFragment().apply {
                arguments = Bundle().apply {
                    putString(ROBOT_ID, robotId)
                    putString(VIDEO_ID, videoId)
                    putString(SOURCE_MODE, sourceMode)
                    // A null showHeader is stored as false, because null == true is false.
                    putBoolean(SHOW_HEADER, showHeader == true)

                }
            }
    }
}
