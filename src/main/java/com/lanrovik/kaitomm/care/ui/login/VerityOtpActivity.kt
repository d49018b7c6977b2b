/*
 * Verifies a one-time code sent to a phone number and sends the user on from there. onCreate reads
 * the number from the launching intent, requests a code from the remote service and starts a
 * five-minute countdown. When the countdown ends, tapping its label requests a new code and
 * restarts the countdown. The submit button stays off until the code view reports a complete
 * entry; pressing it posts the code with the stored number. A verified response saves the user
 * under the home-patient role, then opens the home screen and starts chat login when both names
 * are present, or opens the info screen otherwise, while every other outcome shows the wrong-code
 * dialog.
 */
package com.lanrovik.kaitomm.care.ui.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.lanrovik.kaitomm.care.DialogManager
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.datasource.RemoteManager
import com.lanrovik.kaitomm.care.data.models.OtpModel
import com.lanrovik.kaitomm.care.data.models.UserModel
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.enum_.Role
import com.lanrovik.kaitomm.care.ui.home.HomeActivity
import com.lanrovik.kaitomm.care.ui.info.InfoActivity
import com.lanrovik.kaitomm.chat.rocketchat.LiveChatService

import `in`.aabhasjindal.otptextview.OTPListener
import `in`.aabhasjindal.otptextview.OtpTextView

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class VerityOtpActivity : AppCompatActivity() {

    private lateinit var countdownText: TextView
    private lateinit var submitBtn: MaterialButton
    private lateinit var otpView: OtpTextView
    /**
     * Taken from the intent's "phoneNumber" extra and null when that extra is absent, in which
     * case no code is requested at start; resends, validation and the info screen all reuse it.
     */
    private var currentPhoneNumber: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verity_otp)

        countdownText = findViewById(R.id.text_countdown)
        submitBtn = findViewById(R.id.login_btn_submit)
        otpView = findViewById(R.id.otp_view)

        // Stays disabled until onOTPComplete fires, so a partly typed code cannot be submitted.
        submitBtn.isEnabled = false

        otpView.setOtpListener(object : OTPListener {
            override fun onInteractionListener() {
                // Any interaction marks the view as an error until the entry is complete, when
                // onOTPComplete switches it to success.
                otpView.showError()
            }

            override fun onOTPComplete(otp: String) {
                Timber.i("[VerifyOtp] enter otp")
                otpView.showSuccess()
                submitBtn.isEnabled = true
            }
        })

        submitBtn.setOnClickListener { v ->
            // Hide keyboard
            val imm = getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)

            Timber.i("[VerifyOtp] verifyOtp")
            val model = OtpModel()
            model.otp = otpView.getOTP().toString()
            validateOtp(model)

        }


        currentPhoneNumber = intent.getStringExtra("phoneNumber")
        currentPhoneNumber?.let { requestOtp(it) }
        // The countdown starts even when no phone number was passed in.
        startCountDown()
    }

    fun startCountDown() {
        // Runs for 300000 ms with a tick every 1000 ms; the label shows whole seconds left by
        // integer division, so 299999 ms shows 299.
        object : CountDownTimer(300000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                countdownText.text = "${millisUntilFinished / 1000} วินาที"
            }

            override fun onFinish() {
                countdownText.text = " กดเพื่อขอรหัสใหม่"
                // The listener is only attached once the timer finishes, so the label does nothing
                // while counting down; each tap sends a new request and starts a fresh timer.
                countdownText.setOnClickListener {
                    requestOtp(currentPhoneNumber!!)
                    startCountDown()
                }
            }
        }.start()
    }

    fun requestOtp(username: String) {
        // The response body is only logged, and a failure is logged without telling the user.
        RemoteManager.getInstance().service.otpRequest(username)
            .enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    Timber.w(Gson().toJson(response.body()))
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    Timber.e("requestOtp failure")
                }
            })
    }

    private fun validateOtp(otp: OtpModel) {
        // Shown before the call and hidden again on every branch of both callbacks below.
        showLoadingDialog()

        RemoteManager.getInstance().service.otpValidate(currentPhoneNumber!!, otp)
            .enqueue(object : Callback<UserModel?> {
                override fun onResponse(call: Call<UserModel?>, response: Response<UserModel?>) {
                    if (response.isSuccessful) {
                        val user = response.body()
                        Timber.w(Gson().toJson(user))
                        // The user is saved only when verify is true; a missing body or flag
                        // counts as a wrong code.
                        if (user?.verify == true) {
                            // Saved before any navigation, so the next screen starts after the
                            // user is stored.
                            KaitommTokenRepository.saveUser(
                                this@VerityOtpActivity, user, Role.HOME_PATIENT
                            )

                            // Both names must be non-empty to count as a complete profile; for
                            // example an empty firstName sends the user to the info screen
                            // instead.
                            if (!user.firstName.isNullOrEmpty() &&
                                !user.lastName.isNullOrEmpty()
                            ) {
                                navigateToHome()
                                // Runs after navigateToHome has already called finish on this
                                // activity.
                                loginChat()

                            } else {
                                navigateToInfo(currentPhoneNumber)
                            }
                            hideLoadingDialog()
                        } else {
                            hideLoadingDialog()
                            showErrorDialog()
                        }
                    } else {
                        hideLoadingDialog()
                        showErrorDialog()
                    }
                }

                override fun onFailure(call: Call<UserModel?>, t: Throwable) {
                    Timber.e("validate failed")
                    hideLoadingDialog()
                    showErrorDialog()
                }
            })
    }

    private fun navigateToHome() {
        val intent = Intent(this, HomeActivity::class.java)
        // CLEAR_TOP together with finish removes this screen, so back does not return to code
        // entry.
        intent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP

        startActivity(intent)
        finish()
    }

    private fun navigateToInfo(phoneNumber: String?) {
        val intent = Intent(this, InfoActivity::class.java)
        intent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP

        intent.putExtra("phoneNumber", phoneNumber);
        startActivity(intent)
        finish()
    }

    private fun loginChat() {
        // The blocking execute() call runs on the IO scheduler and the result is observed on the
        // main thread; it emits true when a chat session came back and false when the body is
        // null.
        val rx = Single.create<Boolean> { emitter ->
            val response = RemoteManager.getInstance()
                .service.chatLogin().execute().body()
            Timber.i(
                "[MainActivity]" +
                        " chat result: ${response != null}"
            )
            if (response != null) {
                val chatIntent = Intent(
                    this@VerityOtpActivity,
                    LiveChatService::class.java
                ).apply {
                    // The chat service is started with the returned user id and auth token under
                    // this action string.
                    action = "action.CHAT_START"
                    putExtra("userId", response.userId)
                    putExtra("authToken", response.authToken)
                }
                startService(chatIntent)
                emitter.onSuccess(true)
            } else {
                emitter.onSuccess(false)
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        // Either emitted value finishes the activity; an exception thrown by execute() reaches
        // onError and is only logged.
        rx.subscribeBy(
            onError = { Timber.e(it) },
            onSuccess = {
                finish()
            }
        )
    }

    private fun showLoadingDialog() {
        DialogManager.getInstance().showLoading(this)
    }

    private fun hideLoadingDialog() {
        DialogManager.getInstance().hideLoading()
    }

    /**
     * One dialog covers a rejected code, an unsuccessful HTTP response and a network failure
     * alike.
     */
    private fun showErrorDialog() {
        DialogManager.getInstance().showErrorDialog(
            this,
            resources.getString(R.string.error_wrong_otp_title),
            resources.getString(R.string.error_wrong_otp_message)
        )
    }

}
