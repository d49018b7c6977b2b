/*
 * Runs one call-room screen: it reads the room and project from the launching intent, starts and
 * binds SourceSignallingService, and shows an incoming-call screen or a loading screen depending
 * on the intent action. Once the service is bound and its socket connects, the local video
 * fragment is installed and, for joined calls, the room is joined. From then on, room events
 * arrive as local broadcasts in RoomReceiver, which add or remove member videos through
 * RoomDisplayFragment, hide the calling and loading screens, or end the activity through a dialog.
 * The room fields, the service reference and the isInit and isDisconnected flags are shared
 * between the receiver, the service callback and the button handlers.
 */
package com.lanrovik.kaitomm.care.ui.room

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textview.MaterialTextView
import com.google.gson.Gson
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.lanrovik.kaitomm.care.AudioManager
import com.lanrovik.kaitomm.care.DialogManager
import com.lanrovik.kaitomm.care.NotificationManager
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.chat.common.keepScreenOn
import com.lanrovik.kaitomm.chat.common.showWhenLocked
import com.lanrovik.kaitomm.care.data.models.CallQueuesModel
import com.lanrovik.kaitomm.care.data.models.ProjectModel
import com.lanrovik.kaitomm.care.data.models.RoomMemberModel
import com.lanrovik.kaitomm.care.data.models.RoomModel
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.webrtc.source.SourceSignallingService
import io.github.hyuwah.draggableviewlib.DraggableView
import timber.log.Timber

/**
 * Has a no-argument primary constructor so the platform can instantiate it from the manifest; all
 * setup happens in onCreate.
 */
class RoomActivity() : AppCompatActivity() {

    private lateinit var rootLayout: View
    private lateinit var loadingLayout: View
    private lateinit var videoGrid: GridLayout

    private lateinit var draggableView: DraggableView<FrameLayout>

    private lateinit var leaveBtn: FloatingActionButton
    private lateinit var appendBtn: FloatingActionButton
    private lateinit var removeBtn: FloatingActionButton
    private lateinit var toggleAudioBtn: FloatingActionButton
    private lateinit var toggleVideoBtn: FloatingActionButton
    private lateinit var switchCameraBtn: ImageButton
    private lateinit var switchLayoutBtn: ImageButton

    /**
     * Built from the project extra and read for the title and subtitle text; stays null when the
     * extra is absent, so those views are then set to null text.
     */
    private var projectModel: ProjectModel? = null
    /**
     * Public and mutable: set from the intent first, then overwritten by the server's room id on
     * JOIN_ROOM_SUCCESS or REJOIN_ROOM_SUCCESS; every later signalling call uses the latest value.
     */
    var roomId: String? = null
    private var roomName: String? = null
    private var callerName: String? = null
    private var roomType: String? = null
    var roomProject: String? = null

    /**
     * Both flags start false, meaning the microphone and camera are on; each toggle flips its flag
     * after changing the fragment and icon.
     */
    private var isAudioOff: Boolean = false
    private var isVideoOff: Boolean = false

    var sourceSignallingService: SourceSignallingService? = null
    /**
     * Records whether bindService succeeded, so onDestroy unbinds only a connection that actually
     * exists.
     */
    private var bound = false
    private lateinit var localBroadcastManager: LocalBroadcastManager
    private val roomReceiver = RoomReceiver()

    /**
     * Set the first time the socket-connected callback runs, so the local video fragment is
     * installed and the room joined only once per activity.
     */
    private var isInit = false
    /**
     * Becomes true only on a video-namespace disconnect; the matching connect event uses it to
     * decide whether a rejoin is needed.
     */
    private var isDisconnected = false
    private var snackbar: Snackbar? = null
    /**
     * Holds the member list and current display layout; it survives configuration changes because
     * it comes from ViewModelProvider.
     */
    private var viewModel: RoomViewModel? = null

    /**
     * Intent extra keys that the launching component must use; the project string is passed
     * straight to ProjectModel.
     */
    companion object {
        const val EXTRA_ROOM_ID: String = "roomId"
        const val EXTRA_ROOM_NAME: String = "roomName"
        const val EXTRA_ROOM_TYPE: String = "roomType"
        const val EXTRA_PROJECT: String = "project"
        const val EXTRA_CALLER_NAME: String = "callerName"
    }

    /**
     * Order matters here: extras must be read before setupUI so the titles have a project, the
     * service is bound before the receiver is registered, and the incoming or loading screen is
     * chosen from the intent action.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_room)

        Timber.i("[RoomActivity] onCreate, savedInstanceState: " + (savedInstanceState != null).toString())

        // Get intent extra
        roomId = intent.getStringExtra(EXTRA_ROOM_ID)
        roomName = intent.getStringExtra(EXTRA_ROOM_NAME)
        roomType = intent.getStringExtra(EXTRA_ROOM_TYPE)
        roomProject = intent.getStringExtra(EXTRA_PROJECT)
        callerName = intent.getStringExtra(EXTRA_CALLER_NAME)
        // A missing project extra leaves projectModel null instead of building a model from
        // nothing.
        roomProject?.let {
            projectModel = ProjectModel(it)
        }

        // The observer only updates the layout button icon; LiveData delivers values once the
        // activity is at least started, which is after setupUI has assigned switchLayoutBtn.
        viewModel = ViewModelProvider(this).get(RoomViewModel::class.java)
        viewModel?.let { model ->
            model.displayLayout.let {
                // Each icon shows the layout a tap would switch to, e.g. GRID shows the sidebar
                // icon; any other value leaves the icon unchanged.
                it.observe(this) { layout ->
                    when (layout) {
                        DisplayLayout.GRID -> {
                            switchLayoutBtn.setImageResource(R.drawable.ic_rotate_outline_view_sidebar_24)
                        }
                        DisplayLayout.CONFERENCE -> {
                            switchLayoutBtn.setImageResource(R.drawable.ic_outline_grid_view_24)
                        }
                        else -> return@observe
                    }
                }
            }
        }

        showWhenLocked()
        keepScreenOn()
        NotificationManager.cancelIncoming(this)
        // The service is both started and bound, so it keeps running on its own start rather than
        // existing only while this activity is bound.
        startService(Intent(this, SourceSignallingService::class.java))
        bound = bindService(Intent(this, SourceSignallingService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)

        // setupUI must run before initDisplayLayout and the screen helpers, since they rely on the
        // lateinit views and the fragment container.
        setupUI()
        initDisplayLayout()
        checkPermissions()
        // A call to this member rings; a joined call waits for the room.
        when (intent.action) {
            "action.INCOMING_CALL" -> showIncomingScreen()
            "action.JOIN_ROOM" -> showLoadingScreen()
        }

        // Init local broadcast
        localBroadcastManager = LocalBroadcastManager.getInstance(this)
        // Every signalling event RoomReceiver handles must be listed here; an action missing from
        // the filter is never delivered, even if the receiver has a branch for it.
        val intentFilter = IntentFilter()
        intentFilter.addAction("action.SOCKET_CONNECTED")
        intentFilter.addAction("action.SOCKET_DISCONNECTED")
        intentFilter.addAction("action.SOCKET_REQUESTED")
        intentFilter.addAction("action.JOIN_ROOM_SUCCESS")
        intentFilter.addAction("action.REJOIN_ROOM_SUCCESS")
        intentFilter.addAction("action.JOIN_ROOM_FAILURE")
        intentFilter.addAction("action.USER_JOIN_ROOM")
        intentFilter.addAction("action.USER_LEAVE_ROOM")
        intentFilter.addAction("action.USER_CANCEL_CALL")
        intentFilter.addAction("action.USER_REJECT_CALL")
        intentFilter.addAction("action.CLOSE_ROOM")
        localBroadcastManager.registerReceiver(roomReceiver, intentFilter)
    }

    /**
     * Leaves the room through the service when one is connected; if the service never connected,
     * no leave is sent.
     */
    override fun onDestroy() {
        super.onDestroy()
        sourceSignallingService?.leaveRoom(roomId)
        // Unbound whenever onCreate bound it, whether or not onServiceConnected has run.
        if (bound) {
            unbindService(serviceConnection)
        }
        localBroadcastManager.unregisterReceiver(roomReceiver)

        // Ringtone, outgoing sound and vibration are all stopped so none of them outlives the
        // screen.
        AudioManager.getInstance().stop()
        AudioManager.getInstance().stopRingtone()
        AudioManager.getInstance().stopVibrate()
    }

    /**
     * Back always ends the call screen rather than navigating within it.
     */
    override fun onBackPressed() {
        finish()
        super.onBackPressed()
    }

    /**
     * Asks for camera and microphone together; the result report is not used, so the call
     * continues whether or not permission is granted.
     */
    private fun checkPermissions() {
        Dexter.withActivity(this)
            .withPermissions(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                }

                // Continues straight to the system prompt instead of showing a rationale first.
                override fun onPermissionRationaleShouldBeShown(
                    permissions: MutableList<PermissionRequest>?,
                    token: PermissionToken?
                ) {
                    token?.continuePermissionRequest()
                }
            })
            .check()
    }

    /**
     * Looks up every view and wires its click handler; must run once, in onCreate, before any
     * method that touches the lateinit views.
     */
    private fun setupUI() {
        rootLayout = findViewById(R.id.layout_root)
        loadingLayout = findViewById(R.id.layout_loading)
        videoGrid = findViewById(R.id.video_grid)

        val textRoomTitle: TextView = findViewById(R.id.text_room_title)
        val textRoomSubtitle: TextView = findViewById(R.id.text_room_subtitle)
        // Title and subtitle come from the project model only, not from roomName or callerName.
        textRoomTitle.text = projectModel?.displayName
        textRoomSubtitle.text = projectModel?.displayPath

        // Function Buttons
        toggleAudioBtn = findViewById(R.id.btn_toggle_audio)
        toggleAudioBtn.setOnClickListener {
            toggleAudio()
        }
        toggleVideoBtn = findViewById(R.id.btn_toggle_video)
        toggleVideoBtn.setOnClickListener {
            toggleVideo()
        }
        switchCameraBtn = findViewById(R.id.btn_switch_camera)
        switchCameraBtn.setOnClickListener {
            switchCamera()
        }
        switchLayoutBtn = findViewById(R.id.btn_switch_layout)
        switchLayoutBtn.setOnClickListener {
            switchLayout()
        }

        // Leave room button
        leaveBtn = findViewById(R.id.leave_btn)
        leaveBtn.setOnClickListener {
            leaveRoom()
        }

        // TODO: mockkkkkkkkkkkkkkkkkkkkkk
        appendBtn = findViewById(R.id.append_btn)
        appendBtn.setOnClickListener {
            addMockMember()
        }
        removeBtn = findViewById(R.id.remove_btn)
        removeBtn.setOnClickListener {
            removeMockMember()
        }
        // TODO: mockkkkkkkkkkkkkkkkkkkkkk

        // Video Local
        val draggableLayout = findViewById<FrameLayout>(R.id.video_local)
        // Makes the local video container draggable over the display area.
        draggableView = DraggableView.Builder(draggableLayout).build()

        // Test button
        findViewById<Button>(R.id.btn_disconnect).setOnClickListener {
            disconnectSocket()
        }
        findViewById<Button>(R.id.btn_reconnect).setOnClickListener {
            reconnectSocket()
        }
    }

    /**
     * The tag must stay "RoomDisplayFragment", because getDisplayFragment finds the fragment by
     * that exact tag.
     */
    private fun initDisplayLayout() {
        val fragment = RoomDisplayFragment.newInstance()
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_display_layout, fragment, "RoomDisplayFragment")
            .commit()
    }

    /**
     * Public, so code holding the activity can switch to the outgoing state; hanging up from here
     * cancels the group call.
     */
    fun showOutGoingScreen() {
        val outgoingScreen: View = findViewById(R.id.layout_outgoing_screen)
        val incomingScreen: View = findViewById(R.id.layout_incoming_screen)

        val textCallingTitle: MaterialTextView = outgoingScreen.findViewById(R.id.text_title)
        textCallingTitle.text = projectModel?.displayName
        val textCallingSubtitle: MaterialTextView = outgoingScreen.findViewById(R.id.text_subtitle)
        textCallingSubtitle.text = projectModel?.displayPath

        val imgCalling: ImageView = outgoingScreen.findViewById(R.id.img_calling)
        Glide.with(this)
            .load(R.drawable.calling)
            .into(imgCalling)

        val buttonHangup: FrameLayout? = outgoingScreen.findViewById(R.id.button_hangup)
        buttonHangup?.setOnClickListener {
            cancelCall()
        }

        // Only one calling overlay is shown at a time: the other one is hidden first.
        incomingScreen.visibility = View.INVISIBLE
        outgoingScreen.visibility = View.VISIBLE

        // Start playing outgoing sound
        AudioManager.getInstance().play(this)
    }

    /**
     * Chosen in onCreate for the INCOMING_CALL action; accept keeps the activity open, decline
     * finishes it.
     */
    fun showIncomingScreen() {
        val incomingScreen: View = findViewById(R.id.layout_incoming_screen)
        val outgoingScreen: View = findViewById(R.id.layout_outgoing_screen)

        val textCallingTitle: MaterialTextView = incomingScreen.findViewById(R.id.text_title)
        textCallingTitle.text = projectModel?.displayName
        val textCallingSubtitle: MaterialTextView = incomingScreen.findViewById(R.id.text_subtitle)
        textCallingSubtitle.text = projectModel?.displayPath

        val buttonAccept: FrameLayout? = incomingScreen.findViewById(R.id.button_accept)
        buttonAccept?.setOnClickListener {
            acceptCall()
        }
        val buttonDecline: FrameLayout? = incomingScreen.findViewById(R.id.button_decline)
        buttonDecline?.setOnClickListener {
            rejectCall()
        }

        outgoingScreen.visibility = View.INVISIBLE
        incomingScreen.visibility = View.VISIBLE

        // Start playing ringtone
        AudioManager.getInstance().playRingtone(this)
        AudioManager.getInstance().startVibrate(this)
    }

    /**
     * Shared exit path for both calling overlays; it also stops every sound and vibration that
     * either screen may have started.
     */
    private fun hideCallingScreen() {
        val incomingScreen: View = findViewById(R.id.layout_incoming_screen)
        val outgoingScreen: View = findViewById(R.id.layout_outgoing_screen)
        incomingScreen.visibility = View.INVISIBLE
        outgoingScreen.visibility = View.INVISIBLE

        AudioManager.getInstance().stop()
        AudioManager.getInstance().stopRingtone()
        AudioManager.getInstance().stopVibrate()
    }

    fun showLoadingScreen() {
        loadingLayout.visibility = View.VISIBLE
    }

    private fun hideLoadingScreen() {
        loadingLayout.visibility = View.INVISIBLE
    }

    private fun leaveRoom() {
        finish()
    }

    /**
     * Returns early when there is no room id; otherwise it sends the acceptance and hides the
     * ringing screen while the activity stays open for the call.
     */
    private fun acceptCall() {
        if (roomId.isNullOrEmpty()) {
            return
        }
        sourceSignallingService?.acceptCalling(roomId, roomProject)
        hideCallingScreen()
    }

    /**
     * Sends the rejection and then finishes; with no room id nothing is sent and the screen stays.
     */
    private fun rejectCall() {
        if (roomId.isNullOrEmpty()) {
            return
        }
        sourceSignallingService?.rejectCalling(roomId, roomProject)
        finish()
    }

    /**
     * Same rule as rejectCall, but for the caller side, cancelling the group call before
     * finishing.
     */
    private fun cancelCall() {
        if (roomId.isNullOrEmpty()) {
            return
        }
        sourceSignallingService?.cancelGroupCall(roomId, roomProject)
        finish()
    }

    private fun disconnectSocket() {
        sourceSignallingService?.disconnectSocket()
    }

    private fun reconnectSocket() {
        sourceSignallingService?.reconnectSocket()
    }

    /**
     * The cast throws if no fragment has that tag, so callers rely on initDisplayLayout having
     * committed first.
     */
    private fun getDisplayFragment(): RoomDisplayFragment {
        return supportFragmentManager.findFragmentByTag("RoomDisplayFragment") as RoomDisplayFragment
    }

    /**
     * The view model's member list is the duplicate check; when viewModel is null no member is
     * added.
     */
    private fun addMember(member: RoomMemberModel) {
        viewModel?.let {
            if (!it.hasMember(member)) {
                getDisplayFragment().addMemberVideo(member)
            } else {
                Timber.i("[RoomActivity] duplicate member | username: ${member.username}")
            }
        }
    }

    /**
     * Removal goes straight to the fragment, with no duplicate or presence check here.
     */
    private fun removeMember(member: RoomMemberModel) {
        getDisplayFragment().removeMemberVideo(member)
    }

    /**
     * Called from the service callback, by which time the activity may already have saved its
     * state; commitAllowingStateLoss avoids the exception a plain commit would throw then.
     */
    fun initVideoLocal() {
        val robotId = KaitommTokenRepository.getRobotId()
        val videoId = KaitommTokenRepository.getVideoId()
        Timber.i("[RoomActivity] initial videoLocal, robotId: " + robotId + ", video: " + videoId)
        val fragment = VideoSourceFragment.newInstance(robotId, videoId, "multiple")
        supportFragmentManager.beginTransaction()
            .replace(R.id.video_local, fragment, "VideoLocalFragment")
            .commitAllowingStateLoss()
    }

    /**
     * Requires the local video fragment added by initVideoLocal; before that the tag lookup gives
     * null and the cast fails.
     */
    private fun toggleAudio() {
        val fragment = supportFragmentManager.findFragmentByTag("VideoLocalFragment") as VideoSourceFragment
        if (isAudioOff) {
            fragment.setMicrophoneOn()
            toggleAudioBtn.setImageResource(R.drawable.ic_outline_mic_none_24)
        } else {
            fragment.setMicrophoneOff()
            toggleAudioBtn.setImageResource(R.drawable.ic_outline_mic_off_24)
        }
        // Example: starting from false, a tap turns the mic off, shows the mic-off icon, and
        // leaves isAudioOff true, so the next tap goes the other way.
        isAudioOff = !isAudioOff
    }

    /**
     * Same flow as toggleAudio, for the camera and the videocam icon.
     */
    private fun toggleVideo() {
        val fragment = supportFragmentManager.findFragmentByTag("VideoLocalFragment") as VideoSourceFragment
        if (isVideoOff) {
            fragment.setCameraOn()
            toggleVideoBtn.setImageResource(R.drawable.ic_outline_videocam_24)
        } else {
            fragment.setCameraOff()
            toggleVideoBtn.setImageResource(R.drawable.ic_outline_videocam_off_24)
        }
        isVideoOff = !isVideoOff
    }

    /**
     * Hands the switch to the local video fragment; needs that fragment to be added, like the
     * toggles.
     */
    private fun switchCamera() {
        val fragment = supportFragmentManager.findFragmentByTag("VideoLocalFragment") as VideoSourceFragment
        fragment.switchCamera()
    }

    private fun switchLayout() {
        getDisplayFragment().switchLayout()
    }

    /**
     * Numbers a new member one past the last member's id, e.g. last id "3" gives id and name "4";
     * with no members it uses 0 and gives "1".
     */
    private fun addMockMember() {
        var id = 0
        viewModel?.let {
            it.members.let { members ->
                if (members.isNotEmpty()) {
                    // The id must parse as an Int here; a non-numeric id makes toInt throw, and a
                    // null id leaves the base at 0.
                    members.last().id?.let { lastId ->
                        id = lastId.toInt()
                    }
                }
            }
        }
        val idString = (id + 1).toString()
        val member = RoomMemberModel()
        member.id = idString
        member.robotId = "0800000000"
        member.videoId = "0"
        member.name = idString
        member.roleId = "nurse"
        addMember(member)
    }

    /**
     * Removes the oldest member, the first in the list; with an empty list nothing happens.
     */
    private fun removeMockMember() {
        viewModel?.let {
            it.members.let { members ->
                if (members.isNotEmpty()) {
                    removeMember(members.first())
                }
            }
        }
    }

    /**
     * Inner class, so it can read and change the activity's room fields, the service reference and
     * its views directly.
     */
    inner class RoomReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val data = intent?.getStringExtra("data")
            // The "data" extra is parsed as a RoomModel before the action is checked, so every
            // branch shares the same model.
            val model = Gson().fromJson(data, RoomModel::class.java)
            when (intent?.action) {
                "action.USER_REJECT_CALL" -> {
                    Timber.i("[RoomActivity] userRejectCall, $data")
                    hideLoadingScreen()
                    hideCallingScreen()
                    val dialog = DialogManager.getInstance().showErrorDialog(
                        this@RoomActivity,
                        resources.getString(R.string.text_calling_end),
                        resources.getString(R.string.error_user_reject_call),
                        object : DialogManager.DialogCallback {
                            override fun onSuccess() {
                                finish()
                            }
                        },
                    )
                    dismissDialogLater(dialog)
                }
                "action.SOCKET_REQUESTED" -> {
                    // A missing message falls back to an empty JSON object, so all model fields
                    // are null and the check below fails.
                    val message = intent?.getStringExtra("message") ?: "{}"
                    val callQueuesModel = Gson().fromJson(message, CallQueuesModel::class.java)
                    // Ends the call only for a queue entry with this robot id that has a
                    // completion time set.
                    if (callQueuesModel.robotId == robotId && callQueuesModel.completedTime != null) {
                        finish()
                        val snackbarMsg = getString(R.string.call_cancel_from_callee)
                        Snackbar.make(
                            findViewById(R.id.layout_root),
                            snackbarMsg,
                            Snackbar.LENGTH_LONG
                        ).show()
                    }
                }
                "action.SOCKET_DISCONNECTED" -> {
                    val nps = intent?.getStringExtra("namespace")
                    Timber.i("[RoomActivity] socket disconnected, nps: $nps")
                    // Only the "video" namespace shows the banner and marks the drop; events from
                    // other namespaces are only logged.
                    if (nps == "video") {
                        // The indefinite banner stays until a matching video reconnect dismisses
                        // it.
                        snackbar =
                            Snackbar.make(
                                rootLayout,
                                getString(R.string.error_no_network_connection),
                                Snackbar.LENGTH_INDEFINITE
                            ).setBackgroundTint(
                                getColor(R.color.black_90)
                            ).setTextColor(getColor(R.color.white))
                        snackbar?.show()
                        isDisconnected = true
                    }
                }
                "action.SOCKET_CONNECTED" -> {
                    val nps = intent?.getStringExtra("namespace")
                    Timber.i("[RoomActivity] socket connected, nps: $nps")
                    if (nps == "video") {
                        // A rejoin is sent only after a drop was recorded, so the first connection
                        // of the session never rejoins.
                        if (isDisconnected) {
                            sourceSignallingService?.rejoinRoom(roomId, roomProject)
                            snackbar?.dismiss()
                            isDisconnected = false
                        }
                    }
                }
                "action.REJOIN_ROOM_SUCCESS" -> {
                    Timber.i("[RoomActivity] rejoinRoomSuccess, $data")
                    this@RoomActivity.roomId = model.id
                    this@RoomActivity.roomName = model.name
                    this@RoomActivity.roomType = model.type
                    this@RoomActivity.roomProject = model.project
                }
                "action.JOIN_ROOM_SUCCESS" -> {
                    Timber.i("[RoomActivity] joinRoomSuccess, $data")
                    // Members are added first, each passing the duplicate check, and then the room
                    // fields are replaced with the server's values.
                    model.members?.forEach { member ->
                        addMember(member)
                    }
                    this@RoomActivity.roomId = model.id
                    this@RoomActivity.roomName = model.name
                    this@RoomActivity.roomType = model.type
                    this@RoomActivity.roomProject = model.project

                    hideLoadingScreen()
                }
                "action.JOIN_ROOM_FAILURE" -> {
                    Timber.i("[RoomActivity] joinRoomFailure, $data")
                    val dialog = DialogManager.getInstance().showErrorDialog(
                        this@RoomActivity,
                        resources.getString(R.string.error_join_room_failure),
                        resources.getString(R.string.text_calling_end),
                        object : DialogManager.DialogCallback {
                            override fun onSuccess() {
                                finish()
                            }
                        },
                    )
                    dismissDialogLater(dialog)
                }
                "action.USER_JOIN_ROOM" -> {
                    Timber.i("[RoomActivity] userJoinRoom, $data")
                    model.user?.let {
                        addMember(it)
                    }
                    hideLoadingScreen()
                    hideCallingScreen()
                }
                "action.USER_LEAVE_ROOM" -> {
                    Timber.i("[RoomActivity] userLeaveRoom, $data")
                    model.user?.let {
                        removeMember(it)
                    }
                }
                "action.USER_CANCEL_CALL" -> {
                    Timber.i("[RoomActivity] userCancelCall, $data")
                    hideLoadingScreen()
                    hideCallingScreen()
                    val dialog = DialogManager.getInstance().showErrorDialog(
                        this@RoomActivity,
                        resources.getString(R.string.text_calling_end),
                        "",
                        object : DialogManager.DialogCallback {
                            override fun onSuccess() {
                                finish()
                            }
                        },
                    )
                    dismissDialogLater(dialog)
                }
                "action.CLOSE_ROOM" -> {
                    Timber.i("[RoomActivity] closeRoom, $data")
                    hideLoadingScreen()
                    hideCallingScreen()
                    val dialog = DialogManager.getInstance().showErrorDialog(
                        this@RoomActivity,
                        resources.getString(R.string.text_calling_end),
                        "",
                        object : DialogManager.DialogCallback {
                            override fun onSuccess() {
                                finish()
                            }
                        },
                    )
                    dismissDialogLater(dialog)
                }
            }
        }
    }

    /**
     * Links the bound service to the activity; socket connection and room entry start only from
     * here, not from onCreate.
     */
    private var serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            sourceSignallingService = (service as SourceSignallingService.LocalBinder).service
            // Connects the socket and runs the callback once it connects; isInit ensures later
            // runs of the callback don't reinstall the local video or join again.
            sourceSignallingService?.connectSocket {
                // Set up the local video only once per activity
                if (!isInit) {
                    isInit = true
                    initVideoLocal()
                    // Only joined calls join the room here; incoming calls wait for acceptCall to
                    // send the acceptance.
                    if (intent.action == "action.JOIN_ROOM") {
                        sourceSignallingService?.joinRoom(roomId, roomProject)
                    }
                }
            }
        }

        // Clears the reference so later calls through the safe-call operator do nothing.
        override fun onServiceDisconnected(name: ComponentName) {
            sourceSignallingService = null
        }
    }

    /**
     * Read once, on first use, and then reused for every queue check in the receiver.
     */
    private val robotId: String by lazy { KaitommTokenRepository.getRobotId() }

    /**
     * Gives each result dialog a 5-second lifetime on the calling thread's looper; the receiver
     * runs on the main thread, so myLooper is not null there.
     */
    private fun dismissDialogLater(dialog: MaterialDialog) {
        Handler(Looper.myLooper()!!).postDelayed({
            // If the activity is already gone by then, for example because the user confirmed the
            // dialog, the delayed dismiss and finish are skipped.
            if (!isDestroyed) {
                dialog.dismiss()
                finish()
            }
        }, 5000L)
    }
}
