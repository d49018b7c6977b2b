/*
 * Runs the first screen, where the device is set up either as a nurse device, which goes on to
 * OtpActivity, or as a patient device. Each button starts a coroutine on mainScope that asks for
 * one setting or permission at a time. It then suspends on channel until onActivityResult,
 * onRequestPermissionsResult or a dialog's cancel sends a value. The patient path reports the
 * device's MAC to the server, walks the overlay, camera/audio and battery-optimization checks in
 * that order, asks for a name, starts the signalling service and shows a QR code. A local
 * broadcast of the profile update closes the QR and moves on to PatientActivity.
 */
package com.lanrovik.kaitomm.care.ui.welcome

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.datasource.RemoteManager
import com.lanrovik.kaitomm.care.data.models.ContactModel
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.dialog.DetailDialog
import com.lanrovik.kaitomm.care.dialog.QrDialog
import com.lanrovik.kaitomm.care.enum_.Role
import com.lanrovik.kaitomm.care.ui.otp.OtpActivity
import com.lanrovik.kaitomm.care.ui.patient.PatientActivity
import com.lanrovik.kaitomm.care.util.PermissionUtil
import com.lanrovik.kaitomm.care.util.Utils
import com.lanrovik.kaitomm.care.webrtc.source.SourceSignallingService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WelcomeActivity : AppCompatActivity() {

    /**
     * Request codes tell the result callbacks which answer arrived; the three settings codes all
     * just release the waiting flow with true.
     */
    companion object {
        private const val RC_PATIENT_MANAGE_OVERLAY = 2
        private const val RC_NURSE_MANAGE_OVERLAY = 3
        private const val RC_IGNORE_BATTERY_OPTIMIZATIONS = 4
        private const val RC_PERMISSION = 1
    }

    /**
     * Dialogs are held in fields so a showing one can be replaced, and so onDestroy can dismiss
     * the QR and detail dialogs.
     */
    private var patientDetailDialog: DetailDialog? = null
    /**
     * Shared by the patient and nurse overlay dialogs; each show overwrites it, so only the latest
     * one is dismissed on confirm.
     */
    private var requestOverlayDialog: DetailDialog? = null
    private var qrDialog: QrDialog? = null

    /**
     * Stays null until the patient confirms a name, so onResume and onPause register nothing
     * before then.
     */
    private var localReceiver: BroadcastReceiver? = null
    /**
     * One lazy filter is used by onResume and by the registration in onConfirm, so both listen for
     * the same action.
     */
    private val intentFilter by lazy {
        IntentFilter("action.SOCKET_PROFILE_UPDATED")
    }

    /**
     * Checked only on the patient path, through PermissionUtil.
     */
    private val permissions = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO
    )

    private val mainScope = MainScope()

    // Signalled when a permission/settings request has been answered
    private val channel = Channel<Boolean>(1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        // On API 23 and up without overlay permission, shows the dialog and waits for one channel
        // value; true (back from settings) and false (cancelled) both lead on to the OTP screen.
        findViewById<Button>(R.id.NurseText).setOnClickListener {
            mainScope.launch(Dispatchers.Default) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this@WelcomeActivity)) {
                    withContext(Dispatchers.Main) {
                        showNurseRequestOverlayDialog()
                    }
                    channel.receive()
                }
                startOtpActivity()
            }
        }
        // The server is told about this device first; the permission checks and naming dialog
        // start only after it answers.
        findViewById<Button>(R.id.PatientText).setOnClickListener {
            RemoteManager.getInstance().service.updateRobot(
                Utils.getMacAddress(this),
                ContactModel()
            )
                .enqueue(object : Callback<ContactModel> {
                    // Retrofit calls onResponse for any HTTP reply, error codes included, while
                    // onFailure gets no reply at all and leaves the screen unchanged.
                    override fun onResponse(call: Call<ContactModel>, response: Response<ContactModel>) {
                        mainScope.launch(Dispatchers.Default) {
                            // Suspends until every missing item has been answered, so the naming
                            // dialog never overlaps a permission or settings screen.
                            checkPatientRequest()
                            withContext(Dispatchers.Main) {
                                showPatientDialog()
                            }
                        }
                    }

                    override fun onFailure(call: Call<ContactModel>, t: Throwable) {
                    }
                })
        }

        val versionTextView: TextView = findViewById(R.id.versionTextView)
        versionTextView.text = "Version 200 (2.0.0)"
    }

    /**
     * runBlocking lets this non-suspending override call send; with a buffer of one, send returns
     * at once when nothing is pending. For example, coming back from overlay settings with code 2
     * sends true and checkPatientRequest moves on to the permission step.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        runBlocking {
            super.onActivityResult(requestCode, resultCode, data)
            when (requestCode) {
                RC_PATIENT_MANAGE_OVERLAY,
                RC_NURSE_MANAGE_OVERLAY,
                RC_IGNORE_BATTERY_OPTIMIZATIONS -> channel.send(true)
            }
        }
    }

    /**
     * Only RC_PERMISSION releases the flow, and grantResults are not read, so a denial also lets
     * the flow go on.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        runBlocking {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            if (requestCode == RC_PERMISSION) {
                channel.send(true)
            }
        }
    }

    /**
     * Re-registers after a pause, pairing with the unregister in onPause.
     */
    override fun onResume() {
        super.onResume()
        localReceiver?.let {
            LocalBroadcastManager.getInstance(this)
                .registerReceiver(it, intentFilter)
        }
    }

    override fun onPause() {
        super.onPause()
        localReceiver?.let {
            LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a flow still waiting on the channel: no answer comes to this instance any more.
        mainScope.cancel()
        qrDialog?.dismiss()
        patientDetailDialog?.dismiss()
    }

    /**
     * Any showing naming dialog is replaced. On confirm, the MAC is stored as robot id, the
     * signalling service is started with action.START_SOCKET, the receiver is registered and the
     * QR is shown with the entered name.
     */
    fun showPatientDialog() {
        if (patientDetailDialog?.isShowing == true) {
            patientDetailDialog?.dismiss()
            patientDetailDialog = null
        }
        patientDetailDialog = DetailDialog(this@WelcomeActivity, canEdit = true).apply {
            topic = "กรุณาตั้งชื่อเครื่องลูก"
            field1 = "ชื่อเรียก"
            edit1 = "ห้องผู้ป่วย"
            setDialogListener(object : DetailDialog.DialogListenerCallback {
                override fun onConfirm(dialog: DetailDialog, field1: String, field2: String) {
                    val signallingServiceIntent = Intent(
                        this@WelcomeActivity,
                        SourceSignallingService::class.java
                    )
                    signallingServiceIntent.action = "action.START_SOCKET"
                    // The device is known by its MAC, as its QR says.
                    KaitommTokenRepository.setRobotId(Utils.getMacAddress(this@WelcomeActivity))
                    startService(signallingServiceIntent)
                    localReceiver = object : BroadcastReceiver() {
                        override fun onReceive(context: Context?, intent: Intent?) {
                            // A nurse has added the device to a ward: on to the patient's screen.
                            qrDialog?.dismiss()
                            startActivity(Intent(this@WelcomeActivity, PatientActivity::class.java))
                            finish()
                        }
                    }
                    // Registered here as well as in onResume because the activity is already
                    // resumed, and onResume would not run again until after a pause.
                    LocalBroadcastManager.getInstance(this@WelcomeActivity)
                        .registerReceiver(localReceiver!!, intentFilter)

                    patientDetailDialog!!.dismiss()
                    // field1 is the name typed in the dialog, passed on into the QR payload.
                    showQRDialog(field1)
                }
            })
            updateDialogContent(isPlaceholder = true)
            show()
        }
    }

    /**
     * Builds the QR from a JSON object, e.g. {"role":"HOSPITAL_PATIENT","name":<typed
     * name>,"mac_id":<device MAC>}, replacing any QR dialog already showing.
     */
    private fun showQRDialog(field1: String) {
        if (qrDialog?.isShowing == true) {
            qrDialog?.dismiss()
            qrDialog = null
        }
        qrDialog = QrDialog(this@WelcomeActivity).apply {
            isShowScanQRView = false
            updateQr(
                JSONObject().apply {
                    put("role", Role.HOSPITAL_PATIENT.name)
                    put("name", field1)
                    put(
                        "mac_id",
                        Utils.getMacAddress(this@WelcomeActivity)
                    )
                }
            )
            show()
        }
    }

    /**
     * Runs the three checks in order and waits for one channel value after each that returns
     * false. Example: overlay granted, permissions missing, battery exemption held gives exactly
     * one receive. The received value is discarded, so a cancelled overlay dialog still moves on.
     */
    private suspend fun checkPatientRequest() {
        if (!checkPatientRequestOverlay()) {
            channel.receive()
        }
        if (!checkPermission()) {
            channel.receive()
        }
        if (!checkRequestIgnoreBatteryOptimization()) {
            channel.receive()
        }
    }

    /**
     * Passes RC_PERMISSION so the answer reaches onRequestPermissionsResult; returns false
     * whenever PermissionUtil does.
     */
    private fun checkPermission(): Boolean {
        if (!PermissionUtil.checkPermissions(
                this@WelcomeActivity,
                permissions,
                RC_PERMISSION
            )
        ) {
            return false
        }
        return true
    }

    /**
     * The caller runs on Dispatchers.Default, so the dialog is shown on Main; false tells the
     * caller to wait for the answer.
     */
    private suspend fun checkPatientRequestOverlay(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            withContext(Dispatchers.Main) {
                showPatientRequestOverlayDialog()
            }
            return false
        }
        return true
    }

    private fun showPatientRequestOverlayDialog() {
        requestOverlayDialog = DetailDialog(this, canEdit = false).apply {
            topic = "ขออนุญาตสิทธิ์ปรากฏด้านบนสุด"
            detail = "เพื่อให้สามารถรับสายของคุณหมอและคุณพยาบาลได้ทันที แอปพลิเคชันต้องการสิทธิ์ปรากฏด้านบนสุด"
            confirm = "ตั้งค่า"
            setDialogListener(object : DetailDialog.DialogListenerCallback {
                override fun onConfirm(dialog: DetailDialog, field1: String, field2: String) {
                    val intent = Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${this@WelcomeActivity.packageName}")
                    )
                    // The answer comes back through onActivityResult with code 2, which sends
                    // true.
                    startActivityForResult(intent, RC_PATIENT_MANAGE_OVERLAY)

                    requestOverlayDialog?.dismiss()
                }

                override fun onCancel() {
                    super.onCancel()
                    // Sending false releases the waiting flow even when the user backs out without
                    // opening settings.
                    runBlocking {
                        channel.send(false)
                    }
                }
            })
            updateDialogContent(isPlaceholder = false)
            show()
        }
    }

    private fun startOtpActivity() {
        val intent = Intent(this, OtpActivity::class.java)
        // With FLAG_ACTIVITY_CLEAR_TOP, an OtpActivity already in the task is reused and the
        // activities above it are cleared.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    private fun showNurseRequestOverlayDialog() {
        requestOverlayDialog = DetailDialog(this, canEdit = false).apply {
            topic = "ขออนุญาตสิทธิ์ปรากฏด้านบนสุด"
            detail = "เพื่อให้สามารถแสดงสายเรียกเข้าได้ทันที แอปพลิเคชันต้องการสิทธิ์ปรากฏด้านบนสุด"
            confirm = "ตั้งค่า"
            setDialogListener(object : DetailDialog.DialogListenerCallback {
                override fun onConfirm(dialog: DetailDialog, field1: String, field2: String) {
                    val intent = Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${this@WelcomeActivity.packageName}")
                    )
                    // Code 3 makes onActivityResult send true, releasing the nurse flow's single
                    // receive.
                    startActivityForResult(intent, RC_NURSE_MANAGE_OVERLAY)

                    requestOverlayDialog?.dismiss()
                }

                override fun onCancel() {
                    super.onCancel()
                    runBlocking {
                        channel.send(false)
                    }
                }
            })
            updateDialogContent(isPlaceholder = false)
            show()
        }
    }

    /**
     * If the app is not yet exempt, opens the system request and returns false; the answer arrives
     * in onActivityResult with code 4.
     */
    private fun checkRequestIgnoreBatteryOptimization(): Boolean {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            val intent = Intent()
            intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            intent.data = Uri.parse("package:$packageName")
            startActivityForResult(intent, RC_IGNORE_BATTERY_OPTIMIZATIONS)
            return false
        }
        return true
    }
}
