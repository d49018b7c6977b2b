/*
 * Shows the signed-in user's profile, draws their QR code and offers logout. onCreate starts an
 * asynchronous profile request, then wires the back image, the logout button and the version
 * label. When a non-null body arrives, the callback fills the name fields in one of two layouts
 * and then calls updateQr, which builds the QR from values held in KaitommTokenRepository rather
 * than from the response. Logout clears the stored user data, opens WelcomeActivity, sends a stop
 * action to SinkSignallingService and closes this screen.
 */
package com.lanrovik.kaitomm.care.ui.personal

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.datasource.RemoteManager
import com.lanrovik.kaitomm.care.data.models.UserModel
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.dialog.LogoutDialog
import com.lanrovik.kaitomm.care.enum_.Role
import com.lanrovik.kaitomm.care.ui.welcome.WelcomeActivity
import com.lanrovik.kaitomm.care.webrtc.sink.SinkSignallingService

import net.glxn.qrgen.android.QRCode

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class PersonalInformationActivity : AppCompatActivity() {

    private var bitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal_information)

        // The request is only queued here, so the listeners below are set before any response
        // arrives; Retrofit delivers the callback on the main thread, where findViewById is
        // allowed.
        getUserProfile()


        findViewById<ImageView>(R.id.BgTopImageView).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.logoutButton).setOnClickListener {
            showDiaLog()
        }

        findViewById<TextView>(R.id.versionTextView).text = "Version 200 (2.0.0)"


    }

    /**
     * Only confirmation is handled here; the dialog is dismissed after logout has already called
     * finish.
     */
    private fun showDiaLog(){
        val dialogLogout = LogoutDialog(this, "ออกจากระบบ", "")
        dialogLogout.setDialogListener(object : LogoutDialog.DialogListenerCallback {
            override fun onConfirm() {

                logout()
                dialogLogout.dismiss()

            }
        })

        dialogLogout.show()
    }

    private fun logout(){


        val intent = Intent(this, WelcomeActivity::class.java)

        KaitommTokenRepository.removeUserData()

        // CLEAR_TOP brings an existing WelcomeActivity in this task to the front and removes the
        // activities above it.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        // The service is told to stop through an action string it must recognise; startService
        // delivers it even if the service is already running.
        Intent(this, SinkSignallingService::class.java).also { intent ->
            intent.action = "action.STOP_SERVICE"
            startService(intent)
        }
        finish()




    }

    /**
     * Fetches the current user and fills the profile fields; the layout's default texts remain
     * until a body arrives.
     */
    private fun getUserProfile() {

        RemoteManager.getInstance().service.getUserData().enqueue(object :
            Callback<UserModel> {
            override fun onResponse(
                call: Call<UserModel>, response: Response<UserModel>
            ) {
                val jsonData = response.body()
                // The whole body is logged as JSON at warning level, including when it is null.
                Timber.w(Gson().toJson(jsonData))
                // Retrofit gives a null body for non-2xx responses, so such a response leaves the
                // fields untouched and draws no QR.
                if (jsonData == null) {
                    Timber.e("n/a")
                } else {

                    // An empty last name marks a device account: show device and hospital names instead
                    if (jsonData.lastName == ""){
                        findViewById<TextView>(R.id.lastNameTextHead).text = "ชื่อเครื่อง"
                        findViewById<EditText>(R.id.LastNameET).setText(jsonData.name)
                        findViewById<TextView>(R.id.firstNameHeader).text = "ชื่อโรงพยาบาล"
                        findViewById<EditText>(R.id.firstNameET).setText(jsonData.project)
                        findViewById<TextView>(R.id.phoneNumHeader).visibility = View.GONE
                        findViewById<EditText>(R.id.phoneNumEditText).visibility = View.GONE
                    } else {
                        // A null lastName also ends up here, because only an exact empty string
                        // selects the device layout.
                        findViewById<EditText>(R.id.LastNameET).setText(jsonData.lastName)
                        findViewById<EditText>(R.id.firstNameET).setText(jsonData.firstName)
                        findViewById<EditText>(R.id.phoneNumEditText).setText(jsonData.username)

                    }
                    // The QR is drawn only after a non-null body, although its content comes from
                    // the repository.
                    updateQr()

                }
            }

            // A network failure is ignored, so the screen keeps its default texts and shows no QR.
            override fun onFailure(call: Call<UserModel>, t: Throwable) {

            }

        })
    }

    /**
     * The payload is a JSON object whose role is always NURSE, with name and user_id read from the
     * repository; it is encoded as UTF-8 into a 350 by 350 pixel bitmap, which is kept in the
     * field and shown.
     */
    fun updateQr(){

        val jsonData = JSONObject()
        jsonData.put("role", Role.NURSE.name)
        jsonData.put("name", KaitommTokenRepository.getName())
        jsonData.put("user_id", KaitommTokenRepository.getUsername())
        bitmap = QRCode.from(jsonData.toString())
            .withSize(350, 350)
            .withCharset("UTF-8")
            .bitmap()
        findViewById<ImageView>(R.id.QrCode).setImageBitmap(bitmap)

    }
}
