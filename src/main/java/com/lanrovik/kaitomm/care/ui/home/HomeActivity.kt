/*
 * The care app's home screen: it shows the profile header and room list fragments and a navigation
 * drawer, and it reacts to call, socket and chat events. onCreate sets up the HomeViewModel
 * observers, starts both signalling services, fetches broadcast notifications and binds the chat
 * service so unread counts refresh through viewModel.getSubscriptions. Two local broadcast
 * receivers are registered in onResume and unregistered in onPause, so events are handled only
 * while this screen is in front. They route calls, invites and source requests to dialogs or call
 * activities. Call handling is gated on viewModel.callState, which moves between IDLE, RECEIVING
 * and CALLING as dialogs are answered.
 */
package com.lanrovik.kaitomm.care.ui.home

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.zxing.integration.android.IntentIntegrator
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.mikhaellopez.circularimageview.CircularImageView
import com.lanrovik.kaitomm.care.App
import com.lanrovik.kaitomm.care.DialogManager
import com.lanrovik.kaitomm.care.MainActivity
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.datasource.RemoteManager
import com.lanrovik.kaitomm.care.data.models.CallQueuesModel
import com.lanrovik.kaitomm.care.data.models.CallRequestModel
import com.lanrovik.kaitomm.care.data.models.MemberModel
import com.lanrovik.kaitomm.care.data.models.Notification
import com.lanrovik.kaitomm.care.data.models.QrModel
import com.lanrovik.kaitomm.care.data.models.UserModel
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.dialog.AddGroupDialog
import com.lanrovik.kaitomm.care.dialog.DetailDialog
import com.lanrovik.kaitomm.care.dialog.QrDialog
import com.lanrovik.kaitomm.care.enum_.CallState
import com.lanrovik.kaitomm.care.ui.info.InfoActivity
import com.lanrovik.kaitomm.care.ui.room.RoomActivity
import com.lanrovik.kaitomm.care.ui.vitalSign.VitalSignActivity
import com.lanrovik.kaitomm.care.webrtc.sink.SinkSignallingService
import com.lanrovik.kaitomm.care.webrtc.source.SourceSignallingService
import com.lanrovik.kaitomm.care.webrtc.source.SourceVideoTelephonyActivity
import com.lanrovik.kaitomm.chat.rocketchat.LiveChatInterface
import com.lanrovik.kaitomm.chat.rocketchat.LiveChatService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class HomeActivity : AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener {
    /**
     * Kept so showDialog can dismiss a QR dialog that is still showing before it builds a new one.
     */
    private var qrDialog: QrDialog? = null
    private lateinit var drawer: DrawerLayout
    private lateinit var localBroadcastManager: LocalBroadcastManager
    private var settingButton: Button? = null
    private var scanQrButton: Button? = null
    private lateinit var textVersionName: TextView
    private lateinit var viewModel: HomeViewModel
    /**
     * Both receiver instances are created once and reused on each onResume/onPause register and
     * unregister pair.
     */
    private var incomingCall: BroadcastReceiver = IncomingCallReceiver()
    private var callReceiver: BroadcastReceiver = CallReceiver()
    /**
     * Read from KaitommTokenRepository on first use and cached for the activity's life.
     * CallReceiver compares it against the robotId in queue payloads.
     */
    private val robotId: String by lazy { KaitommTokenRepository.getRobotId() }
    /**
     * Cached on first use and matched against the username in user-updated socket payloads.
     * showDialog reads the repository afresh instead of using this value.
     */
    private val username: String by lazy { KaitommTokenRepository.getUsername() }

    /**
     * Set true in onResume and false in onPause. handleIncomingCall shows nothing while it is
     * false.
     */
    private var isAppInForeground = true
    /**
     * Scope for the overlay-permission coroutine in checkRequestOverlay.
     */
    private val mainScope = MainScope()

    // Carries the result of the overlay permission request back to the waiting coroutine
    private val channel = Channel<Boolean>(1)

    /**
     * Order matters: the layout must be set before any findViewById, and viewModel must exist
     * before the observers and before chatConnection calls it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        viewModel = ViewModelProvider(this).get(HomeViewModel::class.java)
        // A null or empty room list shows the centre add-group button and hint and hides the list
        // container (see updateUI).
        viewModel.rooms.observe(this) { list ->
            updateUI(list.isNullOrEmpty())
        }
        // Only hides the spinner. A later true value does not show it again.
        viewModel.loading.observe(this) { loading ->
            if (!loading) {
                findViewById<View>(R.id.room_list_loading).visibility = View.GONE
            }
        }
        (applicationContext as App).setRunInForeground(true)
        // Assigns the lateinit drawer, which showSettings needs.
        setDrawer()
        setProfileHeader()
        setRoomList()
        setAddGroupBtn()
        setVitalSignBtn()
        setVersionNameText()

        // Asks for camera and microphone. The outcome is only logged, so nothing here waits on it.
        checkPermissions()

        // The same start-socket action is sent to the source and sink signalling services in turn.
        val startIntent = Intent(this, SourceSignallingService::class.java)
        startIntent.action = "action.START_SOCKET"
        startService(startIntent)

        val intent = Intent(this, SinkSignallingService::class.java)
        intent.action = "action.START_SOCKET"
        startService(intent)

        // Must be assigned before onResume registers the receivers. onCreate always runs first, so
        // the lateinit is set by then.
        localBroadcastManager = LocalBroadcastManager.getInstance(this)
        // Pending broadcast notifications are fetched once per creation, and each one opens a
        // dialog.
        fetchBroadcastNotification()

        // The running chat service tells of each new message, and the rooms' unread counts follow.
        bindService(Intent(this, LiveChatService::class.java), chatConnection, Context.BIND_DEBUG_UNBIND)
    }

    /**
     * Undoes the bindService made in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        unbindService(chatConnection)
    }

    /**
     * Connects the chat service to the view model. Every new-message callback and the connect
     * itself trigger a fresh subscriptions request.
     */
    private val chatConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The host may connect without a binder (the chat service isn't running there).
            (service as? LiveChatService.LocalBinder)?.getService()?.setListener(object : LiveChatInterface.NotifyUserListener {
                override fun onMessage(roomId: String) {
                    viewModel.getSubscriptions()
                }
            })
            // Reads the unread counts once on connect, even when the binder is not a LocalBinder
            // and no listener was set.
            viewModel.getSubscriptions()
        }

        // Nothing is cleared on disconnect.
        override fun onServiceDisconnected(name: ComponentName?) {}
    }

    /**
     * Each return to this screen resets callState to IDLE. A call that ended in RoomActivity or
     * the video activity therefore leaves the gate open for the next one.
     */
    override fun onResume() {
        super.onResume()
        Timber.i("[HomeActivity] onResume")
        isAppInForeground = true
        (applicationContext as App).setRunInForeground(true)
        viewModel.updateCallState(CallState.IDLE)
        // Back from a chat, its room's unread count is read again.
        viewModel.getSubscriptions()

        // Filter for IncomingCallReceiver: plain incoming calls and room invites.
        val intentCall = IntentFilter()
        intentCall.addAction("action.INCOMING_CALL")
        intentCall.addAction("action.INVITE")
        localBroadcastManager.registerReceiver(
            incomingCall,
            intentCall
        )

        // Filter for CallReceiver: five socket and broadcast-message actions.
        val intentReceiver = IntentFilter()
        intentReceiver.addAction("action.SOCKET_PROFILE_UPDATED")
        intentReceiver.addAction("action.SOCKET_REQUESTED_SOURCE")
        intentReceiver.addAction("action.SOCKET_REQUESTED")
        intentReceiver.addAction("action.SOCKET_USER_UPDATED")
        intentReceiver.addAction("action.RECEIVE_BROADCAST_MSG")
        localBroadcastManager.registerReceiver(
            callReceiver,
            intentReceiver
        )
    }

    /**
     * Unregistering here means events sent while another activity is in front never reach these
     * receivers.
     */
    override fun onPause() {
        super.onPause()
        Timber.i("[HomeActivity] onPause")
        isAppInForeground = false
        (applicationContext as App).setRunInForeground(false)
        localBroadcastManager.unregisterReceiver(incomingCall)
        localBroadcastManager.unregisterReceiver(callReceiver)
    }

    /**
     * Reads the "data" extra as JSON for both actions. A missing extra becomes "{}", so the
     * CallRequestModel is built by Gson with default field values. Malformed JSON throws from
     * JSONObject before anything is shown.
     */
    inner class IncomingCallReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val intentData = intent?.getStringExtra("data") ?: "{}"
            // Used only for the log lines below.
            val data = JSONObject(intentData)
            val gson = Gson()
            val callRequest = gson.fromJson(
                intent?.getStringExtra("data") ?: "{}",
                CallRequestModel::class.java
            )

            when (intent?.action) {
                "action.INCOMING_CALL" -> {
                    Timber.i("[HomeActivity] receiver: incomingCall, data: $data")
                    showIncomingCall(callRequest)
                }
                "action.INVITE" -> {
                    Timber.i("[HomeActivity] receiver: invite, data: $data")
                    showInviteDialog(callRequest)
                }
            }
        }
    }

    /**
     * Runs only while IDLE. Setting RECEIVING before RoomActivity starts drops a second call that
     * arrives in the meantime. The state returns to IDLE when onResume runs again.
     */
    private fun showIncomingCall(request: CallRequestModel) {
        if (viewModel.callState.value == CallState.IDLE) {
            viewModel.updateCallState(CallState.RECEIVING)
            val calleeIntent = Intent(this, RoomActivity::class.java)
            calleeIntent.action = "action.INCOMING_CALL"
            calleeIntent.putExtra("roomId", request.roomId)
            calleeIntent.putExtra("roomName", request.roomName)
            calleeIntent.putExtra("roomType", request.roomType)
            calleeIntent.putExtra("project", request.project)
            calleeIntent.putExtra("callerName", request.fromName)
            startActivity(calleeIntent)
        }
    }

    /**
     * Uses the same IDLE gate as showIncomingCall. Reject restores IDLE at once. Accept opens
     * RoomActivity with the JOIN_ROOM action and leaves the state RECEIVING until onResume resets
     * it.
     */
    private fun showInviteDialog(request: CallRequestModel) {
        if (viewModel.callState.value == CallState.IDLE) {
            viewModel.updateCallState(CallState.RECEIVING)
            DialogManager.getInstance().showIncomingCallDialog(
                this,
                request.fromName,
                object : DialogManager.DialogCallingCallback {
                    override fun onReject() {
                        viewModel.updateCallState(CallState.IDLE)
                    }

                    override fun onAccept() {
                        val intent = Intent(this@HomeActivity, RoomActivity::class.java)
                        intent.action = "action.JOIN_ROOM"
                        intent.putExtra("roomId", request.roomId)
                        intent.putExtra("roomName", request.roomName)
                        intent.putExtra("roomType", request.roomType)
                        intent.putExtra("project", request.project)
                        startActivity(intent)
                    }
                }
            )
        }
    }

    /**
     * Handles socket events from the signalling services and broadcast messages pushed while this
     * screen is in front.
     */
    inner class CallReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            when (intent.action) {
                "action.SOCKET_PROFILE_UPDATED" -> {
                    Timber.i("[HomeActivity] Socket Profile Update")
                    // Profile changes reload rooms and user data after a delay (see fetchRooms).
                    fetchRooms()
                }
                "action.SOCKET_REQUESTED_SOURCE" -> {
                    Timber.i("[HomeActivity] Socket Requested Source, state: ${viewModel.callState.value}")
                    // The extra must be present as a String. Otherwise the cast throws before the
                    // state check.
                    val intentData = JSONObject(intent.extras?.get("data") as String)

                    // While REQUESTING, the answer to our own request starts the call directly.
                    // While IDLE, it is treated as a new incoming call. In RECEIVING or CALLING it
                    // is ignored.
                    when (viewModel.callState.value) {
                        CallState.REQUESTING -> startCall(intentData)
                        CallState.IDLE -> handleIncomingCall(intentData)
                        else -> {}
                    }
                }
                "action.SOCKET_USER_UPDATED" -> {
                    // A missing message parses as an empty object. Only updates whose username
                    // equals this user's trigger a reload.
                    val data = JSONObject(intent.getStringExtra("message") ?: "{}")
                    val userId = data.optString("username", "")
                    if (userId == username) {
                        Timber.i("[HomeActivity] Socket User Updated, data: $data")
                        fetchRooms()
                    }
                }
                "action.SOCKET_REQUESTED" -> {
                    val data = intent.getStringExtra("message") ?: "{}"
                    Timber.i("[HomeActivity] RosSocket requested, data: $data")

                    // A missing message yields an empty model, so its robotId cannot equal a real
                    // robot id.
                    val model = Gson().fromJson(data, CallQueuesModel::class.java)

                    // A queue entry for this robot that has a completedTime means the callee ended
                    // it. The state goes back to IDLE, the call dialog closes and a snackbar tells
                    // the user.
                    if (model.robotId == robotId && model.completedTime != null) {
                        viewModel.updateCallState(CallState.IDLE)
                        DialogManager.getInstance().hideCallDialog()
                        Snackbar.make(findViewById(R.id.layout_root), getString(R.string.call_cancel_from_callee), Snackbar.LENGTH_LONG)
                            .show()
                    }
                }
                "action.RECEIVE_BROADCAST_MSG" -> {
                    Timber.i("[HomeActivity] receive broadcast msg")
                    // The extra must hold a Serializable Notification. A missing one fails the
                    // cast.
                    val notification = intent.getSerializableExtra("notification") as Notification
                    toggleBroadcastDialog(notification)
                }
            }
        }
    }

    /**
     * Dexter asks for CAMERA and RECORD_AUDIO together. The result is only logged, so a denial
     * blocks nothing here.
     */
    private fun checkPermissions() {
        Dexter.withActivity(this)
            .withPermissions(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                    Timber.i("[HomeActivity] permissions granted: ${report?.areAllPermissionsGranted()}")
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: MutableList<PermissionRequest>?,
                    token: PermissionToken?
                ) {
                    // Continues straight to the system prompt without showing any rationale.
                    token?.continuePermissionRequest()
                }
            })
            .check()
    }

    /**
     * Connects the drawer toggle to the action bar, then fills the header's name and photo and
     * wires logout.
     */
    private fun setDrawer() {
        drawer = findViewById(R.id.layout_drawer)
        val toggle = ActionBarDrawerToggle(
            this,
            drawer,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawer.addDrawerListener(toggle)
        // syncState aligns the toggle icon with the drawer's current open or closed state.
        toggle.syncState()
        val navigationView: NavigationView = findViewById(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)

        val headerView: View = navigationView.getHeaderView(0)
        val textUser: TextView? = headerView.findViewById(R.id.text_name)
        textUser?.text = KaitommTokenRepository.getUserData().displayName
        val imgProfile: CircularImageView = headerView.findViewById(R.id.img_profile)
        val profilePhotoUrl = KaitommTokenRepository.profilePhotoUrl
        // A null or empty photo URL shows the default person icon. Otherwise Glide loads the URL.
        if (profilePhotoUrl.isNullOrEmpty()) {
            loadProfileDefault(imgProfile)
        } else {
            loadProfile(profilePhotoUrl, imgProfile)
        }

        // Set Logout
        findViewById<Button>(R.id.button_logout).setOnClickListener {
            openLogoutDialog()
        }
    }

    /**
     * Loads the photo and resets the color filter to transparent, so it shows without the black_50
     * tint the default icon gets.
     */
    private fun loadProfile(path: String?, imgProfile: CircularImageView) {
        Glide.with(this)
            .load(path)
            .into(imgProfile)
        imgProfile.setColorFilter(ContextCompat.getColor(this, R.color.transparent))
    }

    private fun loadProfileDefault(imgProfile: CircularImageView) {
        Glide.with(this)
            .load(R.drawable.ic_person_24)
            .into(imgProfile)
        imgProfile.setColorFilter(ContextCompat.getColor(this, R.color.black_50))
    }

    /**
     * replace() drops any header fragment already in the container. commit() is asynchronous, so
     * the fragment attaches after this returns.
     */
    private fun setProfileHeader() {
        val profileHeaderFragment = ProfileHeaderFragment.newInstance()
        supportFragmentManager
            .beginTransaction()
            .replace(
                R.id.fragment_profile_header,
                profileHeaderFragment
            )
            .commit()
    }

    /**
     * The tag lets other code look the list fragment up with findFragmentByTag.
     */
    private fun setRoomList() {
        supportFragmentManager
            .beginTransaction()
            .replace(
                R.id.fragment_room_list,
                RoomListFragment.newInstance(),
                "RoomListFragment"
            )
            .commit()
    }

    /**
     * The button may be absent from the layout, so a null view is skipped.
     */
    private fun setVitalSignBtn() {
        val btn: View? = findViewById(R.id.btn_vital_signs)
        btn?.setOnClickListener {
            startActivity(
                Intent(
                    this@HomeActivity,
                    VitalSignActivity::class.java
                )
            )
        }
    }

    /**
     * The top button is optional, while the centre button is expected to exist. Both open the same
     * QR dialog.
     */
    private fun setAddGroupBtn() {
        val addGroupBtn: Button? = findViewById(R.id.btn_add_group_top)
        val addGroupCenterBtn = findViewById<Button>(R.id.btn_add_group)
        addGroupBtn?.setOnClickListener {
            showDialog()
        }

        addGroupCenterBtn.setOnClickListener {
            showDialog()
        }
    }

    /**
     * The text is the scanned QR payload, parsed as QrModel JSON. When the dialog is confirmed,
     * its location and refNo become member params and the room named in the QR is added.
     */
    internal fun showAddGroupDialog(text: String) {
        val model = Gson().fromJson(text, QrModel::class.java)
        val dialog = AddGroupDialog.newInstance()
        dialog.listener = (object : AddGroupDialog.Listener {
            override fun onClick(location: String, refNo: String) {
                val params = MemberModel.ParamsModel()
                params.location = location
                params.refNo = refNo
                viewModel.addRoom(model.name, params)
            }
        })
        dialog.show(supportFragmentManager, "AddGroupDialog")
    }

    /**
     * The reload runs 1000 ms later on the main thread. Several events in a row each post their
     * own delayed reload.
     */
    private fun fetchRooms() {
        Handler(Looper.getMainLooper()).postDelayed({
            viewModel.getRoomList()
            retrieveUser()
        }, 1000)
    }

    /**
     * Only the success flag or the error is logged. The response body is not used here.
     */
    private fun retrieveUser() {
        RemoteManager.getInstance().service.getUserData()
            .enqueue(object : Callback<UserModel> {
                override fun onResponse(call: Call<UserModel>, response: Response<UserModel>) {
                    Timber.i("[HomeActivity] retrieve user, success: ${response.isSuccessful}")
                }

                override fun onFailure(call: Call<UserModel>, t: Throwable) {
                    Timber.e(t)
                }
            })
    }

    /**
     * INVISIBLE keeps the hidden views' layout space, unlike GONE. With no argument the empty
     * state is shown.
     */
    private fun updateUI(isRoomListEmpty: Boolean = true) {
        val addGroupCenterBtn = findViewById<Button>(R.id.btn_add_group)
        val callInGroup = findViewById<TextView>(R.id.text_content_center)
        findViewById<FragmentContainerView>(R.id.fragment_room_list).visibility =
            if (isRoomListEmpty) View.INVISIBLE else View.VISIBLE
        addGroupCenterBtn.visibility = if (isRoomListEmpty) View.VISIBLE else View.INVISIBLE
        callInGroup.visibility = if (isRoomListEmpty) View.VISIBLE else View.INVISIBLE
    }

    // region Setting overlay request and manage permission from user

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // runBlocking lets the suspending channel.send be called from this plain callback. With
        // capacity 1, send returns at once while the slot is empty.
        runBlocking {
            super@HomeActivity.onActivityResult(requestCode, resultCode, data)
            if (requestCode == RC_PATIENT_MANAGE_OVERLAY) {
                // Sends the permission state read after returning from settings, not the result
                // code, because the overlay settings screen gives no result.
                channel.send(Settings.canDrawOverlays(this@HomeActivity))
            }
        }
        // A scanned room QR (from showDialog's scanner) asks where the patient is before joining.
        IntentIntegrator.parseActivityResult(requestCode, resultCode, data)?.contents?.let {
            // Any result that carries a barcode scan opens the add-room dialog.
            showAddGroupDialog(it)
        }
    }

    /**
     * The permission is read on the main thread, then a Default-dispatcher coroutine shows the
     * dialog on Main if it is missing. The coroutine then waits for one value from the channel.
     * That value comes from onActivityResult after settings, or false from the dialog's cancel.
     */
    private fun checkRequestOverlay() {
        val canDrawOverlay = Settings.canDrawOverlays(this)
        Timber.i("[HomeActivity] canDrawOverlay: $canDrawOverlay")
        mainScope.launch(Dispatchers.Default) {
            if (!canDrawOverlay) {
                withContext(Dispatchers.Main) {
                    showPatientRequestOverlayDialog()
                }
                val granted = channel.receive()
                // The granted flag is only logged.
                Timber.i("[HomeActivity] overlay permission granted: $granted")
            }
        }
    }

    /**
     * Its text is fixed in the code. Confirm opens the system overlay-permission screen for this
     * package with RC_PATIENT_MANAGE_OVERLAY, so onActivityResult can answer the waiting
     * coroutine. Cancel answers false directly.
     */
    internal fun showPatientRequestOverlayDialog() {
        val dialog = DetailDialog(this, false)
        dialog.topic = "ขออนุญาตสิทธิ์ปรากฏด้านบนสุด"
        dialog.detail = "เพื่อให้สามารถรับสายของคุณหมอและคุณพยาบาลได้ทันที แอปพลิเคชันต้องการสิทธิ์ปรากฏด้านบนสุด"
        dialog.confirm = "ตั้งค่า"
        dialog.setDialogListener(object : DetailDialog.DialogListenerCallback {
            override fun onConfirm(dialog: DetailDialog, field1: String, field2: String) {
                val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )
                startActivityForResult(intent, RC_PATIENT_MANAGE_OVERLAY)
                dialog.dismiss()
            }

            override fun onCancel() {
                super.onCancel()
                runBlocking {
                    channel.send(false)
                }
            }
        })
        dialog.updateDialogContent(isPlaceholder = false)
        dialog.show()
    }

    // endregion Setting overlay request and manage permission from user

    private fun openLogoutDialog() {
        // Only a confirmed dialog logs out. Cancel leaves everything as it is.
        DialogManager.getInstance().showLogoutDialog(
            this,
            callback = object : DialogManager.DialogCallback {
                override fun onSuccess() {
                    logout()
                }

                override fun onCancel() {
                    // Nothing to do
                }
            }
        )
    }

    /**
     * Clears the stored token and user data and stops both signalling services. It then opens
     * MainActivity and finishes this screen, so Back does not return to it.
     */
    private fun logout() {
        KaitommTokenRepository.removeToken()
        KaitommTokenRepository.removeUserData()

        stopService(Intent(this, SinkSignallingService::class.java))
        stopService(Intent(this, SourceSignallingService::class.java))

        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * Only the personal-info item opens anything. It starts InfoActivity in edit mode, and
     * CLEAR_TOP removes activities above an existing InfoActivity. Returning true marks any tapped
     * item as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_personal_info -> {
                val intent = Intent(this, InfoActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("isEdit", true)
                startActivity(intent)
            }
        }
        return true
    }

    /**
     * The label is a fixed string in the code, not read from package info.
     */
    private fun setVersionNameText() {
        textVersionName = findViewById(R.id.text_version_name)
        textVersionName.text = "Version 200 (2.0.0)"
    }

    /**
     * Ignored while the app is in the background. The payload must contain "name", or getString
     * throws. Reject cancels the source request, and accept starts the call with the same data.
     */
    private fun handleIncomingCall(data: JSONObject) {
        Timber.i("[HomeActivity] handleIncomingCall | data: $data")
        if (isAppInForeground) {
            viewModel.updateCallState(CallState.RECEIVING)
            DialogManager.getInstance().showIncomingCallDialog(
                this,
                data.getString("name"),
                object : DialogManager.DialogCallingCallback {
                    override fun onReject() {
                        cancelSignal()
                    }

                    override fun onAccept() {
                        startCall(data)
                    }
                }
            )
        }
    }

    /**
     * Tells the source signalling service to cancel the request for the selected project, then
     * resets the state to IDLE and closes the call dialog.
     */
    internal fun cancelSignal() {
        val intent = Intent(this, SourceSignallingService::class.java)
        intent.action = "action.CANCEL_REQUEST"
        // Read before updateSelectedProject(null) below clears it.
        intent.putExtra("project", viewModel.selectedProject)
        startService(intent)
        viewModel.updateCallState(CallState.IDLE)
        viewModel.updateSelectedProject(null)
        DialogManager.getInstance().hideCallDialog()
    }

    /**
     * Sets CALLING before the video activity opens, so later source requests fall into the ignored
     * branch of CallReceiver. The request JSON is passed on as a string extra.
     */
    private fun startCall(data: JSONObject) {
        viewModel.updateCallState(CallState.CALLING)
        val callIntent = Intent(this, SourceVideoTelephonyActivity::class.java)
        callIntent.putExtra("requestSourceData", data.toString())
        startActivity(callIntent)
        DialogManager.getInstance().hideCallDialog()
    }

    /**
     * Replaces any showing QR dialog. The QR holds the user's id, role, name and national id as
     * JSON. A scan started from this dialog returns through onActivityResult.
     */
    fun showDialog() {
        if (qrDialog?.isShowing == true) {
            qrDialog?.dismiss()
            qrDialog = null
        }
        qrDialog = QrDialog(this)
        val username = KaitommTokenRepository.getUsername()
        val name = KaitommTokenRepository.getName()
        val role = KaitommTokenRepository.getRole()
        val nationalId = KaitommTokenRepository.getUserData().nationalId
        val userData = JSONObject()
        userData.put("user_id", username)
        userData.put("role", role)
        userData.put("name", name)
        userData.put("national_id", nationalId)

        qrDialog?.nameText = name
        qrDialog?.updateQr(userData)
        qrDialog?.onClickScanQr()
    }

    /**
     * Opens the drawer from the start edge. This needs setDrawer to have run.
     */
    fun showSettings() {
        drawer.openDrawer(GravityCompat.START)
    }

    /**
     * Each notification in a successful body opens its own dialog, so several can stack. A
     * non-success response or a failure is only logged.
     */
    private fun fetchBroadcastNotification() {
        RemoteManager.getInstance().service.getBroadcastNotification()
            .enqueue(object : Callback<List<Notification>> {
                override fun onResponse(
                    call: Call<List<Notification>>,
                    response: Response<List<Notification>>
                ) {
                    if (response.isSuccessful) {
                        val notifyList = response.body()
                        Timber.i("[HomeActivity] broadcast notifications: $notifyList")
                        notifyList?.forEach {
                            toggleBroadcastDialog(it)
                        }
                    } else {
                        Timber.i(response.message())
                    }
                }

                override fun onFailure(call: Call<List<Notification>>, t: Throwable) {
                    Timber.e(t)
                }
            })
    }

    /**
     * Payload fields may be null and are passed on as they are. Only closing the dialog (onCancel)
     * marks the notification as read.
     */
    private fun toggleBroadcastDialog(notification: Notification) {
        DialogManager.getInstance().showBroadcastDialog(
            this,
            notification.payload?.title,
            notification.payload?.description,
            notification.payload?.image,
            notification.payload?.video,
            object : DialogManager.DialogCallback {
                override fun onSuccess() {
                    // Nothing to do
                }

                override fun onCancel() {
                    setNotificationAsRead(notification)
                }
            }
        )
    }

    /**
     * A notification without an id is never marked read. The server's answer is only logged.
     */
    private fun setNotificationAsRead(notification: Notification) {
        notification.id?.let { id ->
            RemoteManager.getInstance().service.setNotificationAsRead(id)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        Timber.i("[HomeActivity] set notification as read, success: ${response.isSuccessful}")
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        Timber.e(t)
                    }
                })
        }
    }

    companion object {
        const val EXTRA_PLAY_SOUND = "playSound"
        private const val RC_PERMISSION = 1
        /**
         * Shared by startActivityForResult in the overlay dialog and the check in
         * onActivityResult.
         */
        private const val RC_PATIENT_MANAGE_OVERLAY = 2
        private const val RC_NURSE_MANAGE_OVERLAY = 3
        private const val RC_IGNORE_BATTERY_OPTIMIZATIONS = 4
    }
}
