/*
 * Shows one remote WebRTC video in a tile, with a name and role header and an overlay for
 * connecting and error states. newInstance packs its arguments into a Bundle, and onCreate reads
 * them back. onActivityCreated then wires a SinkSignallingManager into a SinkWebRtcManager,
 * registers this fragment as the listener and opens the socket. When the socket connects, an offer
 * is created. The first video track of the incoming stream is drawn on the surface, and ICE or
 * handler errors bring up a reconnect button that sends a new offer. onDestroy stops and releases
 * the manager, the renderer and the signalling in turn.
 */
package com.lanrovik.kaitomm.care.ui.room

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.webrtc.sink.SinkSignallingManager
import com.lanrovik.kaitomm.care.webrtc.sink.SinkWebRtcManager

import org.webrtc.MediaStream
import org.webrtc.SurfaceViewRenderer

import timber.log.Timber

private const val VIDEO_ID = "videoId"
private const val ROBOT_ID = "robotId"
private const val NAME = "name"
private const val ROLE = "role"
/**
 * newInstance and onCreate both use this key to pass the display type.
 */
private const val DISPLAY_TYPE = "grid"

class VideoSinkFragment : Fragment(), SinkWebRtcManager.Listener {
    private var videoId: String? = null
    private var robotId: String? = null
    private var name: String? = null
    private var role: String? = null
    private var nameText: TextView? = null
    private var surface: SurfaceViewRenderer? = null
    private var displayType: DisplayType = DisplayType.GRID
    private var cardHeader: CardView? = null
    private lateinit var webRtcManager: SinkWebRtcManager
    private val signallingManager = SinkSignallingManager()


    companion object {
        @JvmStatic
        fun newInstance(
            robotId: String,
            videoId: String,
            name: String? = null,
            role: String? = null,
            displayType: String? = null,
        ): VideoSinkFragment {
            val fragment = VideoSinkFragment()
            val bundle = Bundle()
            bundle.putString(ROBOT_ID, robotId)
            bundle.putString(VIDEO_ID, videoId)
            bundle.putString(NAME, name)
            bundle.putString(ROLE, role)
            bundle.putString(DISPLAY_TYPE, displayType)
            fragment.arguments = bundle
            return fragment
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            robotId = it.getString(ROBOT_ID)
            videoId = it.getString(VIDEO_ID)
            name = it.getString(NAME)
            role = it.getString(ROLE)
            // the display type is stored under the "grid" key
            val grid = it.getString(DISPLAY_TYPE)
            // The comparison is exact and case-sensitive. Any other value, such as null, "grid" or
            // "Presenter", falls back to GRID.
            displayType = if (grid == "presenter") {
                DisplayType.PRESENTER
            } else if (grid == "watcher") {
                DisplayType.WATCHER
            } else {
                DisplayType.GRID
            }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_video_sink, container, false)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // webRtcManager is lateinit and first assigned here. onDestroy and the listener callbacks
        // use it, so this must run before them.
        webRtcManager = SinkWebRtcManager(requireContext())

        surface = view?.findViewById(R.id.surface_view)
        if (surface == null) {
            Timber.i("[Fragment Video Remote] ${robotId}-${videoId} >>> no surface view")
        }

        cardHeader = view?.findViewById(R.id.card_header)

        // This needs both the view and cardHeader, so it has to follow the lookups above.
        showHeader(displayType)
        signallingManager.setRobotId(robotId)
        // A missing video id is sent as "0".
        signallingManager.setVideoId(videoId ?: "0")
        webRtcManager.setRemoteView(surface)
        webRtcManager.setSignallingManager(signallingManager)
        webRtcManager.setListener(this)
        // The manager has its view, signalling and listener set before the socket is opened here.
        signallingManager.startSocket(KaitommTokenRepository.getUsername())
        setupUI()
    }

    override fun onSocketConnected() {
        Timber.i("[SinkWebRtc] onSocketConnected >>> createOffer")
        // Each socket connection leads to a new offer, with the connecting overlay shown first.
        startConnect()
    }

    override fun onSocketDisconnect() {

    }

    override fun onSourceDisconnect() {

    }

    override fun onWebRtcConnected() {
        Timber.i("[SinkWebRtc] onWebRtcConnected")
        hideConnecting()
    }

    override fun onPeerConnectionAddStream(stream: MediaStream) {
        // Listener callbacks may arrive off the main thread, so the view work is posted to the UI
        // thread.
        requireActivity().runOnUiThread {
            // Only the first video track is rendered. A stream with no video tracks is ignored.
            if (stream.videoTracks.size > 0) {
                val videoTrack = stream.videoTracks[0]
                try {
                    videoTrack.addSink(surface)
                } catch (e: Exception) {
                    // A failed addSink is only printed, and the tile stays without video.
                    println(e)
                }
            }
        }
    }

    override fun onServiceStopped() {

    }

    override fun onHandlerError(message: String) {
        Timber.i("[SinkWebRtc] onHandlerError, msg: $message")
        showErrorMessage(message)
    }

    override fun onIceConnectionStateDisconnect() {
        Timber.i("[SinkWebRtc] onIceConnectionStateDisconnect")
        showErrorMessage("Connection Disconnected")
    }

    /**
     * This is null until onActivityCreated looks up the surface view, or if the layout has no view
     * with that id.
     */
    val remoteSurfaceRenderer: SurfaceViewRenderer?
        get() = surface


    override fun onDestroy() {
        // Teardown runs in this order: stop the video, release the manager, release the renderer,
        // and stop the signalling last.
        webRtcManager.stopVideo()
        webRtcManager.release()
        surface?.release()
        signallingManager.stop()
        super.onDestroy()
    }

    fun showHeader(type: DisplayType) {

        // Without an inflated view there is nothing to position, so the call does nothing.
        val parent = view?.findViewById<ConstraintLayout>(R.id.layout_parent) ?: return

        val params = cardHeader?.layoutParams as ConstraintLayout.LayoutParams
        // The header is hidden while its constraints change, and GRID and PRESENTER show it again
        // once the new parameters are set.
        cardHeader?.visibility = View.GONE
        when (type) {
            DisplayType.GRID -> {
                // GRID pins the header to the top of the parent, spanning its width, 8dp from the
                // top edge.
                params.topToTop = parent.id
                params.leftToLeft = parent.id
                params.rightToRight = parent.id
                params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                params.topMargin = calDp(8)
                params.leftMargin = calDp(0)
                params.rightMargin = calDp(0)
                params.bottomMargin = calDp(0)

                cardHeader?.requestLayout()
                cardHeader?.visibility = View.VISIBLE
            }

            DisplayType.PRESENTER -> {
                // PRESENTER drops the top constraint and pins the header to the bottom, 100dp
                // above the parent's bottom edge.
                params.topToTop = ConstraintLayout.LayoutParams.UNSET
                params.leftToLeft = parent.id
                params.rightToRight = parent.id
                params.bottomToBottom = parent.id
                params.topMargin = calDp(0)
                params.leftMargin = calDp(0)
                params.rightMargin = calDp(0)
                params.bottomMargin = calDp(100)

                cardHeader?.requestLayout()
                cardHeader?.visibility = View.VISIBLE
            }

            DisplayType.WATCHER -> {
                // WATCHER leaves the parameters as they are. INVISIBLE keeps the header's space in
                // the layout, unlike GONE.
                cardHeader?.requestLayout()
                cardHeader?.visibility = View.INVISIBLE
            }
        }

    }

    private fun calDp(dp: Int): Int {
        // Converts dp to pixels by the screen density and truncates toward zero. For example, 8dp
        // at density 2.0 gives 16px, and 8dp at density 1.33 gives 10.64, which becomes 10px.
        return (dp * requireContext().resources.displayMetrics.density).toInt()
    }


    private fun setupUI() {
        val containerLayout = view?.findViewById<View>(R.id.layout_subtitle)
        val nameText = view?.findViewById<TextView>(R.id.text_person_name)
        nameText?.text = name

        // A null or empty role hides the whole subtitle block. Any other role shows it.
        if (!role.isNullOrEmpty()) {
            val roleText = view?.findViewById<TextView>(R.id.text_person_role)
            val roleImage = view?.findViewById<ImageView>(R.id.img_role)
            // Only "doctor", "nurse", "hospital_patient" and "home_patient" set the icon and
            // label. Any other non-empty role still shows the block, with the role views left as
            // the layout defines them.
            when (role) {
                "doctor" -> {
                    roleImage?.setImageDrawable(
                        resources.getDrawable(
                            R.drawable.ic_person_24,
                            requireContext().theme
                        )
                    )
                    roleText?.setText(resources.getText(R.string.role_doctor))
                }

                "nurse" -> {
                    roleImage?.setImageDrawable(
                        resources.getDrawable(
                            R.drawable.ic_person_24,
                            requireContext().theme
                        )
                    )
                    roleText?.setText(resources.getText(R.string.role_nurse))
                }

                "hospital_patient", "home_patient" -> {
                    roleImage?.setImageDrawable(
                        resources.getDrawable(
                            R.drawable.ic_person_24,
                            requireContext().theme
                        )
                    )
                    roleText?.setText(resources.getText(R.string.role_patient))
                }
            }
            containerLayout?.visibility = View.VISIBLE

        } else {
            containerLayout?.visibility = View.GONE
        }
    }

    private fun showConnecting() {
        // Shows the overlay with the spinner section and hides the error section.
        requireActivity().runOnUiThread {
            view?.findViewById<View>(R.id.layout_overlay)?.visibility = View.VISIBLE
            view?.findViewById<View>(R.id.layout_connecting)?.visibility = View.VISIBLE
            view?.findViewById<View>(R.id.layout_error_message)?.visibility = View.INVISIBLE
        }
    }

    private fun showErrorMessage(message: String) {
        requireActivity().runOnUiThread {
            view?.findViewById<View>(R.id.layout_overlay)?.visibility = View.VISIBLE
            view?.findViewById<View>(R.id.layout_connecting)?.visibility = View.INVISIBLE

            val containerLayout = view?.findViewById<View>(R.id.layout_error_message)
            containerLayout?.visibility = View.VISIBLE

            val errorText = containerLayout?.findViewById<TextView>(R.id.text_error)
            errorText?.text = message

            val button = containerLayout?.findViewById<Button>(R.id.button_reconnect)
            // Each error sets a new click listener, which replaces the previous one, so a tap
            // triggers one reconnect.
            button?.setOnClickListener {
                startReconnect()
            }

        }
    }

    private fun hideConnecting() {
        requireActivity().runOnUiThread {
            // All three overlay views are hidden, which leaves the video fully visible.
            view?.findViewById<View>(R.id.layout_overlay)?.visibility = View.INVISIBLE
            view?.findViewById<View>(R.id.layout_connecting)?.visibility = View.INVISIBLE
            view?.findViewById<View>(R.id.layout_error_message)?.visibility = View.INVISIBLE
        }
    }

    private fun startConnect() {
        Timber.i("[SinkWebRtc] start connect...")
        showConnecting()
        webRtcManager.createOffer()
    }

    private fun startReconnect() {
        Timber.i("[SinkWebRtc] start re-connect...")
        // Both calls post to the UI thread in turn, so the final state is the connecting overlay
        // with the error hidden. A new offer is sent over the existing signalling, and no new
        // socket is started.
        hideConnecting()
        showConnecting()
        webRtcManager.createOffer()
    }
}
