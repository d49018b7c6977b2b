/*
 * Runs a full-screen call screen for an incoming call or an outgoing request, and it can show over
 * the lock screen. onCreate reads the call details from intent extras, builds the UI, wakes the
 * screen, cancels the incoming notification, starts and binds SourceSignallingService, starts the
 * ringing sound and registers CallReceiver. The receiver stores the source-request JSON in
 * extraData, which the accept button later forwards to SourceVideoTelephonyActivity, and it closes
 * the screen when this robot's call queue completes. The reject button sends CANCEL_REQUEST to the
 * service, and the back button rejects through the bound service. onDestroy unregisters the
 * receiver, stops the sound and unbinds.
 */
package com.lanrovik.kaitomm.care.ui.incoming

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.lanrovik.kaitomm.care.AudioManager
import com.lanrovik.kaitomm.care.NotificationManager
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.models.CallQueuesModel
import com.lanrovik.kaitomm.care.data.models.CallRequestModel
import com.lanrovik.kaitomm.care.data.models.ProjectModel
import com.lanrovik.kaitomm.care.data.models.RoomModel
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.ui.room.RoomActivity
import com.lanrovik.kaitomm.care.webrtc.source.SourceSignallingService
import com.lanrovik.kaitomm.care.webrtc.source.SourceVideoTelephonyActivity
import org.json.JSONObject
import timber.log.Timber

class IncomingActivity : AppCompatActivity() {

    /**
     * Stays null until an "action.SOCKET_REQUESTED_SOURCE" broadcast arrives, and until then the
     * accept button does nothing.
     */
    private var extraData: String? = null

    /**
     * The value "request" hides the accept button and picks the requesting header, and any other
     * value behaves as "incoming".
     */
    private var type: String = "incoming"
    private var jobId: Int = 0
    private var project: String? = null
    /**
     * When the extra is absent this stays null, so a queue message without a robotId also matches
     * it, though it still needs a completedTime to close the screen.
     */
    private var robotId: String? = null

    /**
     * Supplies the room id and project that reject() passes to the service, and it stays null
     * without the "callRequest" extra.
     */
    private var callRequest: CallRequestModel? = null

    private lateinit var localBroadcastManager: LocalBroadcastManager
    private var callReceiver: BroadcastReceiver = CallReceiver()

    private val username: String by lazy {
        KaitommTokenRepository.getUsername()
    }

    /**
     * Set once the binding connects and cleared on disconnect, so it is null for a while after
     * onCreate.
     */
    private var sourceSignallingService: SourceSignallingService? = null
    /**
     * Holds bindService's result, and only a true result needs a matching unbindService.
     */
    private var bound = false
    private val connection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            // Expects the service to return its LocalBinder, whose service property gives a direct
            // in-process reference.
            val binder = service as SourceSignallingService.LocalBinder
            sourceSignallingService = binder.service
        }

        override fun onServiceDisconnected(arg0: ComponentName?) {
            sourceSignallingService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incoming)

        // Variables from external calls
        type = intent.getStringExtra("type") ?: "incoming"
        jobId = intent.getIntExtra("jobId", 0)
        robotId = intent.getStringExtra("robotId")
        project = intent.getStringExtra("project")

        if (intent.getSerializableExtra("callRequest") !== null) {
            callRequest = intent.getSerializableExtra("callRequest") as CallRequestModel
        }

        // Runs after the extras are read, because the header, sub-header and button visibility
        // depend on type and project.
        setUI()

        // Add key guard manager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // On API 27 and later the activity methods replace the window flags used on older
            // versions.
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                            WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
            )
        }

        val keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Asks the system to dismiss the keyguard, and with a null callback the outcome is not
            // observed.
            keyguardManager.requestDismissKeyguard(this, null)
        }

        // Cancel incoming notification
        NotificationManager.cancelIncoming(this)

        // Request SocketService
        val socketServiceIntent = Intent(this, SourceSignallingService::class.java)
        socketServiceIntent.action = "action.START_SOCKET"
        // The service is started as well as bound, so by Android's rules it keeps running after
        // this screen unbinds.
        startService(socketServiceIntent)

        val intent = Intent(this, SourceSignallingService::class.java)
        // The connection callback arrives asynchronously, so reject() can run before
        // sourceSignallingService is set.
        bound = bindService(intent, connection, Context.BIND_AUTO_CREATE)

        // Play sound
        AudioManager.getInstance().play(this)

        // Register BroadcastReceiver
        localBroadcastManager = LocalBroadcastManager.getInstance(this)

        val filter = IntentFilter()
        filter.addAction("action.SOCKET_REQUESTED_SOURCE")
        filter.addAction("action.SOCKET_REQUESTED")

        // Registered last, so broadcasts sent earlier in onCreate are not delivered to this
        // receiver.
        localBroadcastManager.registerReceiver(
                callReceiver,
                filter
        )
    }

    private fun setUI() {
        val image_call = findViewById<ImageView>(R.id.img_call)
        val text_head = findViewById<TextView>(R.id.text_header)
        val text_sub_head = findViewById<TextView>(R.id.text_sub_header)

        val btnAcceptCall: FrameLayout = findViewById(R.id.button_accept_call)
        val btnRejectCall: FrameLayout = findViewById(R.id.button_reject_call)

        Glide.with(this).load(R.drawable.calling).into(image_call)
        text_head.text = getHeader()
        text_sub_head.text = getSubHeader()

        btnRejectCall.setOnClickListener { dismissCalling() }
        btnAcceptCall.setOnClickListener { acceptCalling() }

        // A request offers only the reject button.
        if (type == "request") {
            btnAcceptCall.visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        localBroadcastManager.unregisterReceiver(callReceiver)
        // Ends the ringing started in onCreate.
        AudioManager.getInstance().stop()
        // Unbound whenever onCreate bound it, whether or not the service has connected.
        if (bound) {
            unbindService(connection)
        }
    }

    override fun onBackPressed() {
        // Rejects before closing; if the binding has not connected yet, the safe call sends
        // nothing and the screen still closes.
        reject()
        finishAndRemoveTask()
        super.onBackPressed()
    }

    private fun acceptCalling() {
        // Accepting works only after the source request has arrived, and otherwise a tap has no
        // effect.
        if (extraData !== null && extraData.isNullOrEmpty() == false) {
            // Closes this task before launching the video screen, as ConnectingActivity does.
            finishAndRemoveTask()
            val requestSourceIntent = Intent(
                    this,
                    SourceVideoTelephonyActivity::class.java
            )
            requestSourceIntent.putExtra("requestSourceData", extraData.toString())
            requestSourceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(requestSourceIntent)
        }
    }

    private fun accept() {
        finishAndRemoveTask()

        // Open Room Activity
        val intent = Intent(this, RoomActivity::class.java)
        intent.action = "action.JOIN_ROOM"
        intent.putExtra(RoomActivity.EXTRA_ROOM_ID, callRequest?.roomId)
        intent.putExtra(RoomActivity.EXTRA_ROOM_NAME, callRequest?.roomName)
        intent.putExtra(RoomActivity.EXTRA_ROOM_TYPE, callRequest?.roomType)
        intent.putExtra(RoomActivity.EXTRA_PROJECT, callRequest?.project)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // NEW_TASK with CLEAR_TASK makes RoomActivity the root of a fresh task, and NO_HISTORY
        // drops it once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        startActivity(intent)
    }

    private fun reject() {
        // Gathers the call request's fields, and without a callRequest the id and project passed
        // to rejectCalling are null.
        val room = RoomModel()
        room.id = callRequest?.roomId
        room.name = callRequest?.roomName
        room.type = callRequest?.roomType
        room.project = callRequest?.project

        sourceSignallingService?.rejectCalling(room.id, room.project)
        finishAndRemoveTask()
    }

    private fun dismissCalling() {
        // Cancel call request
        val intent = Intent(this, SourceSignallingService::class.java)
        intent.action = "action.CANCEL_REQUEST"
        // Goes through startService rather than the binding, so cancelling does not depend on the
        // connection having arrived.
        startService(intent)

        finishAndRemoveTask()
    }

    private fun getHeader(): String {
        // For example, type "request" gives R.string.call_requesting, while "incoming" or any
        // other value gives R.string.call_incoming.
        return if (type == "request") getString(R.string.call_requesting) else getString(R.string.call_incoming)
    }

    private fun getSubHeader(): String? {
        // Get which project it come from
        return ProjectModel(project).displayName
    }

    inner class CallReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            when (intent.action) {
                "action.SOCKET_REQUESTED_SOURCE" -> {
                    val data = intent.extras?.get("data") as String
                    val remoteRequestSourceObject = JSONObject(data)

                    Timber.i("[IncomingActivity] Socket Requested Source")
                    // Only stored here, so the switch to video waits for the user to press accept.
                    extraData = remoteRequestSourceObject.toString()
                }
                "action.SOCKET_REQUESTED" -> {
                    // A missing message becomes "{}", which Gson maps to a model with every field
                    // null.
                    val data = intent.getStringExtra("message") ?: "{}"

                    Timber.i("[IncomingActivity] RosSocket requested, data: $data")
                    val requestCallQueue = Gson().fromJson(data, CallQueuesModel::class.java)
                    if (requestCallQueue.robotId == robotId) {
                        // A completed call queue for this robot closes the screen
                        val completedTime = requestCallQueue.completedTime
                        if (completedTime != null) {
                            finishAndRemoveTask()
                        }
                    }
                }
            }
        }
    }
}
