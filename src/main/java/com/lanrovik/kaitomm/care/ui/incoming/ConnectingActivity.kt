/*
 * Shows a waiting screen while the signalling service opens its socket, then reacts to that
 * service's local broadcasts. onCreate registers CallReceiver for two actions and starts
 * SourceSignallingService with the stored robot id and username, and onDestroy unregisters the
 * receiver. A "requested source" broadcast closes this task and opens SourceVideoTelephonyActivity
 * with the request JSON. A call-queue update for this robot that carries a completion time closes
 * the screen.
 */
package com.lanrovik.kaitomm.care.ui.incoming

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.models.CallQueuesModel
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.webrtc.source.SourceSignallingService
import com.lanrovik.kaitomm.care.webrtc.source.SourceVideoTelephonyActivity
import org.json.JSONObject
import timber.log.Timber

class ConnectingActivity : AppCompatActivity() {

    private lateinit var localBroadcastManager: LocalBroadcastManager
    /**
     * Created with the activity so that onDestroy unregisters the same instance that onCreate
     * registered.
     */
    private var callReceiver: BroadcastReceiver = CallReceiver()

    /**
     * Read from KaitommTokenRepository on first use, either while building the service intent or
     * when a queue update is compared in CallReceiver.
     */
    private val robotId: String by lazy {
        KaitommTokenRepository.getRobotId()
    }

    private val username: String by lazy {
        KaitommTokenRepository.getUsername()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connecting)

        // Register BroadcastReceiver
        localBroadcastManager = LocalBroadcastManager.getInstance(this)

        // Only these two actions reach CallReceiver, and LocalBroadcastManager delivers only
        // broadcasts sent inside this process.
        val filter = IntentFilter()
        filter.addAction("action.SOCKET_REQUESTED_SOURCE")
        filter.addAction("action.SOCKET_REQUESTED")

        localBroadcastManager.registerReceiver(
                callReceiver,
                filter
        )

        // Request SocketService
        val socketServiceIntent = Intent(this, SourceSignallingService::class.java)
        socketServiceIntent.putExtra("robotId", robotId)
        socketServiceIntent.putExtra("username", username)
        // The service tells this start command apart by its action; if the service is already
        // running, startService delivers another start command to it.
        socketServiceIntent.action = "action.START_SOCKET"
        startService(socketServiceIntent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the manager's reference to the inner receiver, which also holds this activity.
        localBroadcastManager.unregisterReceiver(callReceiver)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // super finishes the activity, and finishAndRemoveTask also removes its task from the
        // recents list.
        finishAndRemoveTask()
    }

    inner class CallReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            when (intent.action) {
                "action.SOCKET_REQUESTED_SOURCE" -> {
                    // The request must arrive as a JSON string under "data"; JSONObject parses it,
                    // and toString re-serialises it for the next screen.
                    val data = intent.extras?.get("data") as String
                    val remoteRequestSourceObject = JSONObject(data)

                    Timber.i("[ConnectingActivity] Socket Requested Source")

                    // Close this activity before starting SourceVideoTelephonyActivity
                    finishAndRemoveTask()

                    val requestSourceIntent = Intent(
                            this@ConnectingActivity,
                            SourceVideoTelephonyActivity::class.java
                    )
                    requestSourceIntent.putExtra(
                            "requestSourceData",
                            remoteRequestSourceObject.toString()
                    )
                    // If SourceVideoTelephonyActivity is already in the task, the activities above
                    // it are cleared instead of stacking a second copy.
                    requestSourceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(requestSourceIntent)
                }
                "action.SOCKET_REQUESTED" -> {
                    // A missing message becomes "{}", which Gson maps to a model with a null
                    // robotId, so it never matches the non-null robotId of this activity.
                    val data = intent.getStringExtra("message") ?: "{}"

                    Timber.i("[ConnectingActivity] RosSocket requested, data: $data")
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
