/*
 * Shows one care group in three tabs (profile, member list, pending joins), found either from a
 * deep-link path or from a project id extra. WardViewModel loads the group. Its projectModel
 * observer records the id and path and tints the pending-join tab, and its showGroupQrDialog
 * observer opens a QR dialog. While resumed, local broadcasts from the socket can tint the list
 * tab or trigger a reload. Launch and new intents can also start a ringtone with looping vibration
 * and pass a robot id to the ViewModel.
 */
package com.lanrovik.kaitomm.care.ui.ward

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.models.CallQueuesModel
import com.lanrovik.kaitomm.care.data.models.ProjectModel
import com.lanrovik.kaitomm.care.dialog.QrDialog
import com.lanrovik.kaitomm.care.enum_.Role
import com.lanrovik.kaitomm.care.enum_.Status
import com.lanrovik.kaitomm.care.ui.ward.adapter.TabPagerAdapter
import com.lanrovik.kaitomm.care.webrtc.sink.SinkSignallingService
import kotlinx.android.synthetic.main.activity_ward_list.*
import org.json.JSONObject
import timber.log.Timber

/**
 * As the QrDialog listener, this activity reloads the group through onPatientAdd after the dialog
 * adds a patient without error.
 */
class WardListActivity : AppCompatActivity(), QrDialog.Listener {
    private val gson: Gson by lazy { Gson() }
    private lateinit var projectId: String
    private lateinit var projectPath: String
    private lateinit var wardViewModel: WardViewModel
    private var qrDialog: QrDialog? = null
    /**
     * Tab index opened on launch: 0 is profile, 1 is list (the default) and 2 is pending joins.
     */
    private var startPage = 1
    /**
     * Held so the media player's completion listener can cancel the vibration, which otherwise
     * repeats without end.
     */
    private var vibrator: Vibrator? = null
    /**
     * Created on the first call sound and reused; seekTo(0) in playPatientCallSound restarts it
     * from the beginning. The ring stream type follows the ringer volume.
     */
    private val patientCallMediaPlayer by lazy {
        MediaPlayer.create(this,
            R.raw.patient_call,
            AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setLegacyStreamType(AudioManager.STREAM_RING).build(),
            AudioManager.AUDIO_SESSION_ID_GENERATE).apply {
            setOnCompletionListener {
                vibrator?.cancel()
            }
        }
    }

    /**
     * Alternating off and on durations in milliseconds, starting with an off delay. It is used
     * with repeat index 1, so after one full pass it loops from the second entry until
     * vibrator.cancel() runs.
     */
    private val vibrationPattern = longArrayOf(100,
        160, 100, 80,
        140,
        180,
        140,
        560,
        240,
        160,
        100,
        80,
        140,
        180,
        140,
        600,
        1200)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ward_list)

        wardViewModel = ViewModelProvider(this).get(WardViewModel::class.java)
        wardViewModel.showGroupQrDialog.observe(this,
            Observer { it?.let { projectModel -> showDialog(projectModel) } })
        // Both !! calls throw if the model has no id or path, and so does the one on members. A
        // member whose status is REQUESTED and whose actor equals its username tints tab 2, unless
        // that tab is already selected.
        wardViewModel.projectModel.observe(this) { model ->
            projectId = model.id!!
            projectPath = model.path!!
            if (tabLayout.selectedTabPosition != 2 && (model.members!!.firstOrNull {
                    it.status == Status.REQUESTED.lowerCaseName && it.actor == it.username
                } != null)) {
                tabLayout.getTabAt(2)?.let { updateIcon(it) }
            }
        }

        if (intent?.data != null && intent.data?.path != null) {
            // Deep link path: segment 2 is the project path, segment 3 selects the start tab
            intent.data!!.path!!.split("/").let {
                // For example, the path "/g/ward7/approve" splits into ["", "g", "ward7",
                // "approve"], giving startPage 2 and projectPath "ward7". A path with fewer than
                // four pieces throws here, and any other third segment keeps startPage at 1.
                if (it[3] == "profile") {
                    startPage = 0
                } else if (it[3] == "approve") {
                    startPage = 2
                }
                projectPath = it[2]
            }
            wardViewModel.getGroupByPath(projectPath)
        } else {
            // Without a project id the activity finishes and returns at once, so the tabs are
            // never set up and the service is never started.
            startPage = intent.getIntExtra(EXTRA_START_PAGE, 1)
            projectId = intent.getStringExtra(EXTRA_PROJECT_ID) ?: run {
                finish()
                return
            }
            wardViewModel.getGroupById(projectId)
        }

        checkExtra(intent)

        tabLayout.setupWithViewPager(viewPager)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            // Selecting a tab clears the tint that updateIcon put on its icon, so a tint marks
            // only unseen activity.
            override fun onTabSelected(tab: TabLayout.Tab) {
                tab.icon?.clearColorFilter()
            }
        })

        initViewPager()
        setTabIcons()
        // Must run after initViewPager has set the adapter, or there is no page to move to.
        viewPager.setCurrentItem(startPage, true)

        Intent(this, SinkSignallingService::class.java).also { intent ->
            intent.action = "action.START_SOCKET"
            startService(intent)
        }
    }

    /**
     * Registered here and unregistered in onPause, so socket broadcasts are handled only while
     * this screen is in the foreground. Each resume also reloads the group.
     */
    override fun onResume() {
        super.onResume()
        val filter = IntentFilter()
        filter.apply {
            addAction("action.SOCKET_REQUESTED")
            addAction("action.SOCKET_REFRESH")
            addAction("action.SOCKET_USER_UPDATED")
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcastReceiver, filter)
        wardViewModel.getGroupById()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Timber.e("onNewIntent")
        // Compares the new intent with the current group, by deep-link path or by project id. An
        // intent with neither data nor id extra is ignored.
        val isCurrentProjectPath: Boolean = if (intent?.data != null && intent.data?.path != null) {
            projectPath == intent.data!!.path!!.split("/")[2]
        } else {
            projectId == (intent?.getStringExtra(EXTRA_PROJECT_ID) ?: return)
        }
        // For a different group, the new intent is started with FLAG_ACTIVITY_CLEAR_TOP. For the
        // same group, only its sound and robot-id extras are applied.
        if (!isCurrentProjectPath) {
            intent?.apply {
                this.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(this)
            }
        } else {
            checkExtra(intent!!)
        }
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReceiver)
    }

    /**
     * Swaps the fragment in R.id.layout without adding to the back stack.
     */
    private fun replaceFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.layout, fragment)
        transaction.commit()
    }

    /**
     * Runs on the launch intent and on new intents for the same group. Both extras are optional,
     * and a missing one changes nothing.
     */
    private fun checkExtra(intent: Intent) {
        if (intent.getBooleanExtra(EXTRA_PLAY_SOUND, false)) {
            playPatientCallSound()
        }
        intent.getStringExtra(EXTRA_ROBOT_ID)?.let {
            Timber.e("set wardViewModel callRobotId $it")
            wardViewModel.callRobotId = it
        }
    }

    private fun initViewPager() {
        // The order in which fragments are added fixes the tab indexes that startPage, updateIcon
        // and the receiver rely on.
        val adapter = TabPagerAdapter(supportFragmentManager)
        adapter.addFragment(ProfileGroupFragment(), "โปรไฟล์")
        adapter.addFragment(WardListFragment(), "รายชื่อ")
        adapter.addFragment(JoinGroupFragment(), "รอเข้าร่วม")
        viewPager.adapter = adapter
    }

    private fun setTabIcons() {
        tabLayout.getTabAt(0)?.setIcon(R.drawable.ic_baseline_brightness_24)
        tabLayout.getTabAt(1)?.setIcon(R.drawable.ic_baseline_brightness_24)
        tabLayout.getTabAt(2)?.setIcon(R.drawable.ic_baseline_brightness_24)
    }

    /**
     * A "call" event from anyone other than the current user tints the list tab unless it is
     * selected. A broadcast without a message is dropped.
     */
    private val localBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Timber.e("action: ${intent?.action}")
            when (intent?.action) {
                "action.SOCKET_REQUESTED" -> {
                    val callQueuesModel =
                        gson.fromJson(intent.getStringExtra("message") ?: return,
                            CallQueuesModel::class.java)
                    if (callQueuesModel.event.equals("call")) {
                        if (callQueuesModel.params!!.force != wardViewModel.username && tabLayout.selectedTabPosition != 1) {
                            updateIcon(tabLayout.getTabAt(1) ?: return)
                        }
                    }
                }
                "action.SOCKET_USER_UPDATED" -> {
                    // A user update reloads the group, which runs the projectModel observer again.
                    wardViewModel.getGroupById()
                }
            }
        }
    }

    private fun updateIcon(tab: TabLayout.Tab) {
        tab.icon?.apply {
            // Up to API 29 a PorterDuff filter uses the error color. Newer versions use a
            // blend-mode filter with the warning color. Both multiply the icon.
            colorFilter = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                PorterDuffColorFilter(resources.getColor(R.color.error, theme),
                    PorterDuff.Mode.MULTIPLY)
            } else {
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    resources.getColor(R.color.warning, theme),
                    BlendModeCompat.MULTIPLY)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val result: IntentResult? =
            IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        // Passes a ZXing scan result on to the open QR dialog. A cancelled scan has null contents
        // and is ignored.
        result?.contents?.let { qrDialog?.updateScanResult(it) }
    }

    private fun showDialog(projectModel: ProjectModel) {
        // Dismisses a dialog that is still showing, so only one QR dialog is referenced at a time.
        if (qrDialog != null && qrDialog!!.isShowing) {
            qrDialog!!.dismiss()
            qrDialog = null
        }

        qrDialog = QrDialog(this).apply {
            listener = this@WardListActivity
            // QR payload carrying the group role, the project path as its name, and the project
            // id.
            val qrData = JSONObject().apply {
                put("role", Role.GROUP.name)
                put("name", projectModel.path)
                put("group_id", projectModel.id)
            }
            nameText = projectModel.path
            updateQr(qrData)
            onClickScanQr()
        }
    }

    private fun playPatientCallSound() {
        patientCallMediaPlayer.apply {
            seekTo(0)
            start()
        }
        // The vibrator is stored so that when the sound ends, the completion listener stops the
        // looping waveform. From API 26 the VibrationEffect form is used, and before that the
        // deprecated pattern overload.
        vibrator = (getSystemService(VIBRATOR_SERVICE) as Vibrator).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.vibrate(VibrationEffect.createWaveform(vibrationPattern, 1))
            } else {
                vibrate(vibrationPattern, 1)
            }
        }
    }

    override fun onPatientAdd(error: Boolean) {
        if (!error) {
            wardViewModel.getGroupById()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    companion object {
        const val EXTRA_PROJECT_ID = "projectId"
        const val EXTRA_START_PAGE = "startPage"
        const val EXTRA_PLAY_SOUND = "playSound"
        const val EXTRA_ROBOT_ID = "robotId"
    }
}
