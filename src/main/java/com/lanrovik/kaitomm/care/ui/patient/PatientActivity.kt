/*
 * Runs the bedside screen that asks the signalling service to place a request, rings while it
 * waits and opens the video call screen when the request is taken. Button clicks and local
 * broadcasts from SourceSignallingService move a three-value state, and setState switches the idle
 * and request layouts and the looping sound to match. The view model's contact fills the name and
 * project labels, or, when no project comes back, clears stored data and returns to
 * WelcomeActivity. Battery text is refreshed only between onResume and onPause.
 */
package com.lanrovik.kaitomm.care.ui.patient

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.net.Uri
import android.os.BatteryManager
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.models.CallQueuesModel
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.dialog.QrDialog
import com.lanrovik.kaitomm.care.ui.welcome.WelcomeActivity
import com.lanrovik.kaitomm.care.util.Utils
import com.lanrovik.kaitomm.care.webrtc.source.SourceSignallingService
import com.lanrovik.kaitomm.care.webrtc.source.SourceVideoTelephonyActivity

class PatientActivity : AppCompatActivity() {

    private lateinit var patientViewModel: PatientViewModel
    private var qrDialog: QrDialog? = null

    /**
     * Created on first use; looping means it plays until hideRequest or the receiver pauses it,
     * and seekTo(0) in showRequest restarts it from the beginning.
     */
    private val callingMediaPlayer: MediaPlayer by lazy {
        MediaPlayer.create(this, R.raw.calling_sound).apply {
            isLooping = true
        }
    }

    private val gson by lazy {
        Gson()
    }

    private var state: State = State.IDLE

    /**
     * Views change only for IDLE and REQUEST; CALL stores the state and leaves whichever layout
     * was showing, so a call taken from REQUEST keeps the request layout up with the sound paused.
     */
    private fun setState(value: State) {
        when (value) {
            State.IDLE -> {
                hideRequest()
            }
            State.REQUEST -> {
                showRequest()
            }
            else -> {

            }
        }
        state = value
    }

    enum class State {
        IDLE,
        REQUEST,
        CALL
    }

    /**
     * Registered in onCreate and removed in onDestroy, so it still runs while this screen is
     * paused behind the call screen.
     */
    private val localReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            when (intent.action) {
                "action.SOCKET_PROFILE_UPDATED" -> {
                    patientViewModel.getRobot()
                }
                "action.SOCKET_REQUESTED_SOURCE" -> {
                    // Only REQUEST has the sound ringing, so only that state needs it paused.
                    when (state) {
                        State.REQUEST -> {
                            callingMediaPlayer.pause()
                        }
                        else -> {

                        }
                    }
                    // A bed already in a call answers the request busy from its call screen; only a
                    // request that it takes opens one, on which the nurse's request is answered.
                    val taken = state != State.CALL
                    setState(State.CALL)
                    // The raw "data" string is handed on unparsed as "requestSourceData".
                    if (taken) startActivity(Intent(this@PatientActivity, SourceVideoTelephonyActivity::class.java)
                        .putExtra("requestSourceData", intent.getStringExtra("data"))
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                }
                "action.SOCKET_REQUESTED" -> {
                    // Gson returns null for a null string, so the empty-object fallback keeps
                    // fromJson from yielding a null model.
                    val message = intent.getStringExtra("message") ?: "{}"
                    val model = gson.fromJson(message, CallQueuesModel::class.java)
                    // Updates for other robot ids, or for this one without completedTime, leave
                    // the state alone.
                    if (model.robotId == patientViewModel.robotId) {
                        if (model.completedTime != null) {
                            setState(State.IDLE)
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_patient)

        // Every later command, such as REQUEST, CANCEL_REQUEST and STOP_SERVICE, goes to this same
        // service through startService with a different action.
        val socketServiceIntent = Intent(this, SourceSignallingService::class.java)
        socketServiceIntent.action = "action.START_SOCKET"
        startService(socketServiceIntent)

        findViewById<ImageView>(R.id.imageView2).setOnClickListener {
            // The state is set first, so the layout and sound switch at once, before the service
            // is asked to send the request.
            setState(State.REQUEST)
            val intent = Intent(this, SourceSignallingService::class.java)
            intent.action = "action.REQUEST"
            startService(intent)
        }

        val filter = IntentFilter()
        filter.addAction("action.SOCKET_PROFILE_UPDATED")
        filter.addAction("action.SOCKET_REQUESTED_SOURCE")
        filter.addAction("action.SOCKET_REQUESTED")
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, filter)

        patientViewModel = ViewModelProvider(this).get(PatientViewModel::class.java)
        // Must be set before getRobot at the end of onCreate, since that call sends this id.
        patientViewModel.robotId = Utils.getMacAddress(this)
        patientViewModel.contact.observe(this, {
            // A blank or missing project sends the device back to WelcomeActivity, clears the
            // saved user data, stops the signalling service and closes this screen; otherwise the
            // contact is saved and shown.
            if (it.project.isNullOrBlank()) {
                KaitommTokenRepository.removeUserData()
                startActivity(Intent(this, WelcomeActivity::class.java))
                val intent = Intent(this, SourceSignallingService::class.java)
                intent.action = "action.STOP_SERVICE"
                startService(intent)
                finish()
            } else {
                KaitommTokenRepository.savePatientData(this, it)
                findViewById<TextView>(R.id.roomNameTextField).text = it.name
                findViewById<TextView>(R.id.projectTextView).text = it.project
            }
        })

        // Loads calling_animation from the app's raw resources as an auto-playing animation;
        // passing the view's current controller lets Fresco reuse it.
        val frescoController = Fresco.newDraweeControllerBuilder()
            .setUri(Uri.parse("android.resource://" + packageName + "/" + R.raw.calling_animation))
            .setAutoPlayAnimations(true)
            .setOldController(findViewById<SimpleDraweeView>(R.id.callGif).controller)
            .build()
        findViewById<SimpleDraweeView>(R.id.callGif).controller = frescoController

        findViewById<FrameLayout>(R.id.hangUpButton).setOnClickListener {
            setState(State.IDLE)
            val intent = Intent(this, SourceSignallingService::class.java)
            intent.action = "action.CANCEL_REQUEST"
            // This is null when the contact has not loaded yet.
            intent.putExtra("project", patientViewModel.contact.value?.project)
            startService(intent)
        }

        findViewById<TextView>(R.id.versionTextView).text = "Version 200 (2.0.0)"

        patientViewModel.getRobot()
    }

    override fun onResume() {
        super.onResume()
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery state
        // right away.
        registerReceiver(batteryInfoReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    override fun onPostResume() {
        super.onPostResume()
        // Runs on every resume, including the return from the call screen, so the screen always
        // comes back idle with the sound paused.
        setState(State.IDLE)
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(batteryInfoReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver)
        // The player is lazy, so this creates it if it was never used before releasing it.
        callingMediaPlayer.release()
    }

    private fun showDialog(text: String) {
        // A dialog still showing is dismissed before a new one is built, so this method never
        // leaves two on screen.
        if (qrDialog != null) {
            if (qrDialog!!.isShowing) {
                qrDialog!!.dismiss()
                qrDialog = null
            }
        }
        qrDialog = QrDialog(this)
        qrDialog!!.updateQr(null)
        qrDialog!!.show()
    }

    private fun showRequest() {
        findViewById<ConstraintLayout>(R.id.requestLayout).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.idleLayout).visibility = View.INVISIBLE
        callingMediaPlayer.seekTo(0)
        callingMediaPlayer.start()
    }

    private fun hideRequest() {
        findViewById<ConstraintLayout>(R.id.requestLayout).visibility = View.INVISIBLE
        findViewById<ConstraintLayout>(R.id.idleLayout).visibility = View.VISIBLE
        // hideRequest runs on every IDLE transition, including onPostResume when nothing is
        // ringing, so the pause is done only while playing.
        if (callingMediaPlayer.isPlaying) {
            callingMediaPlayer.pause()
        }
    }

    override fun onBackPressed() {
        // The back button is ignored, so this screen cannot be left that way.
        return
    }

    private val batteryInfoReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctxt: Context, intent: Intent) {
            // Missing extras default to level 0 and status -1; a status of charging or full adds
            // "(Charging)".
            val level: Int = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
            val status: Int = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) {
                findViewById<TextView>(R.id.batteryTextView).text = "Battery $level% (Charging)"
            } else {
                findViewById<TextView>(R.id.batteryTextView).text = "Battery $level%"
            }
            // Level 61 shows white; 60 and below show the warning colour.
            if (level > 60) {
                findViewById<TextView>(R.id.batteryTextView).setTextColor(getColor(R.color.white))
            } else if (level > 20) {
                findViewById<TextView>(R.id.batteryTextView).setTextColor(getColor(R.color.warning))
            } else {
                findViewById<TextView>(R.id.batteryTextView).setTextColor(getColor(R.color.warning))
            }
        }
    }
}
