/*
 * Runs a two-step sign-in screen: a phone number first, then a one-time code. The text watchers
 * set isPhoneFilled and isOtpFilled, and these flags pick which branch the verify button takes.
 * The phone branch calls loginToken first, and only after that succeeds does loginWithPhone send
 * the number with that client token as a Bearer header. A login response that carries a token
 * swaps the phone field for the OTP field and starts the resend countdown. A 6-character code then
 * goes to validateOtp with currentPhoneNumber, and a verified user is saved before
 * SelectHospitalActivity opens.
 */
package com.lanrovik.kaitomm.care.ui.otp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.datasource.RemoteManager
import com.lanrovik.kaitomm.care.data.models.OtpModel
import com.lanrovik.kaitomm.care.data.models.UserModel
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.data.request.ClientTokenRequest
import com.lanrovik.kaitomm.care.data.response.KaitommTokenDto
import com.lanrovik.kaitomm.care.ui.SelectHospitalActivity
import com.lanrovik.kaitomm.care.util.RandomStringUtil

import kotlinx.android.synthetic.main.activity_otp.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class OtpActivity : AppCompatActivity() {
    /**
     * Set by the phone watcher after each edit. It is true once the field holds at least 10
     * characters, whatever those characters are.
     */
    var isPhoneFilled = false
    /**
     * Set by the OTP watcher. It is true only while the field holds exactly 6 characters, so
     * typing a 7th clears it again.
     */
    var isOtpFilled = false
    /**
     * Captured when the login branch runs. validateOtp and the countdown's resend tap use this
     * value instead of reading the phone field, which is hidden after login.
     */
    var currentPhoneNumber = ""
    /**
     * Holds the running countdown so startCountDown can cancel it before starting another.
     */
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)

        VerifyBut.setOnClickListener {
            // The keyboard is hidden on every press, before either branch is checked, even when
            // neither branch applies.
            val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(it.windowToken, 0)
            // The button has two modes. With a 6-character OTP it validates. Otherwise, with a
            // phone number and no OTP field shown yet, it fetches a client token and then logs in.
            if (isPhoneFilled && isOtpFilled) {
                val otpModel = OtpModel()
                otpModel.otp = et_otp.text.toString()
                validateOtp(otpModel)
            } else if (isPhoneFilled && et_otp.visibility != View.VISIBLE) {
                val userModel = UserModel()
                currentPhoneNumber = phoneTextView.text.toString()
                userModel.username = currentPhoneNumber
                // A new value from RandomStringUtil is made on each press, so no password is read
                // from the screen.
                userModel.password = RandomStringUtil().random(8)
                // The block runs only after loginToken has stored the client token, because
                // loginWithPhone reads that token for its header. If the token call fails or
                // returns no body, nothing in the block runs.
                loginToken {
                    et_otp.requestFocus()
                    // loginWithPhone starts the count again on success, and startCountDown cancels
                    // this one first, so only one count ticks.
                    startCountDown()
                    loginWithPhone(userModel)
                }
            }
        }

        backButton2.setOnClickListener {
            onBackPressed()
        }
        // Scroll to the bottom when the soft keyboard takes up part of the screen
        scrollViewOtp.viewTreeObserver.addOnGlobalLayoutListener {
            scrollViewOtp?.apply {
                // A gap of more than 200 pixels is taken as the keyboard being open. For example,
                // a root of 1920 and a scroll view of 1100 give 820, so the view scrolls.
                if (rootView.height - height > 200)
                    scrollTo(0, bottom)
            }
        }

        et_otp.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Exactly six characters turns the button green and marks the code ready. Any
                // other length, such as 5 or 7, turns it gray.
                if (s.length == 6) {
                    VerifyBut.setBackgroundResource(R.drawable.bg_color_green)
                    isOtpFilled = true
                } else {
                    VerifyBut.setBackgroundResource(R.drawable.bg_color_gray)
                    isOtpFilled = false
                }
            }

        })

        phoneTextView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // For example, a 10-digit number shows the tick. Deleting one digit to leave 9
                // hides the tick and clears isPhoneFilled.
                if (s.length >= 10) {
                    VerifyBut.setBackgroundResource(R.drawable.bg_color_green)
                    correctTick.visibility = View.VISIBLE
                    isPhoneFilled = true
                } else {
                    isPhoneFilled = false
                    correctTick.visibility = View.GONE
                    VerifyBut.setBackgroundResource(R.drawable.bg_color_gray)
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })
    }

    fun validateOtp(otp: OtpModel) {
        // The phone number travels beside the OTP model. Retrofit on Android delivers both
        // callbacks on the main thread, so they may touch views directly.
        RemoteManager.getInstance().service.otpValidate(currentPhoneNumber, otp).enqueue(object : Callback<UserModel> {

            override fun onFailure(call: Call<UserModel>, t: Throwable) {
                // A network failure is only logged. The button and the error text stay as they
                // are, so the user can press again.
                Timber.e("validate failed")
            }

            override fun onResponse(call: Call<UserModel>, response: Response<UserModel>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    Timber.w(Gson().toJson(body))
                    // The user is saved and the screen left only when verify is true. A successful
                    // response with verify false changes nothing on screen.
                    if (body?.verify!!) {
                        KaitommTokenRepository.saveUser(this@OtpActivity, body)
                        val intent = Intent(this@OtpActivity, SelectHospitalActivity::class.java)
                        // finish() right after startActivity removes this screen, so Back from the
                        // hospital screen does not return here.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        startActivity(intent)
                        finish()
                    }
                } else {
                    // Any response that is not a success, such as a rejected code, is shown as a
                    // wrong OTP.
                    VerifyBut.setBackgroundResource(R.drawable.bg_color_gray)
                    wrongOtpText.visibility = View.VISIBLE
                    Timber.e("Wrong OTP please try again")
                }
            }
        })
    }

    /**
     * The callback runs only on a success response with a non-null body, after the token is
     * stored. Failures are only logged, so the caller's chain simply stops.
     */
    private fun loginToken(callback: () -> Unit) {
        RemoteManager.getInstance().service.token(ClientTokenRequest()).enqueue(
            object : Callback<KaitommTokenDto> {

                override fun onFailure(call: Call<KaitommTokenDto>, t: Throwable) {
                    Timber.e(t)
                }

                override fun onResponse(call: Call<KaitommTokenDto>, response: Response<KaitommTokenDto>) {
                    if (response.isSuccessful) {
                        val body = response.body() ?: return
                        KaitommTokenRepository.setKaitommToken(body.token)
                        callback()
                    } else {
                        Timber.e("n/a")
                    }
                }
            }
        )
    }

    fun loginWithPhone(userModel: UserModel) {
        // The Bearer header is built from the token that loginToken stored, so this call must come
        // after that one.
        RemoteManager.getInstance().service.loginWithPhoneNumber("Bearer ${KaitommTokenRepository.getKaitommToken()}",  userModel).enqueue(
            object : Callback<UserModel> {

                override fun onFailure(call: Call<UserModel>, t: Throwable) {
                    Timber.e(t, "onFailure on LoginWithPhone func")
                    Toast.makeText(this@OtpActivity, R.string.login_error_text, Toast.LENGTH_LONG).show()
                }

                override fun onResponse(call: Call<UserModel>, response: Response<UserModel>) {
                    if (response.isSuccessful) {
                        val body = response.body()
                        Timber.w(Gson().toJson(body))
                        // The screen switches to code entry only when the response carries a
                        // token. A success without one leaves the phone screen unchanged.
                        body?.token?.let {
                            KaitommTokenRepository.setToken(it)
                            phoneTextView.visibility = View.GONE
                            correctTick.visibility = View.GONE
                            VerifyBut.setBackgroundResource(R.drawable.bg_color_gray)
                            linear.visibility = View.VISIBLE
                            et_otp.visibility = View.VISIBLE
                            detailText.text = "กรุณากรอกรหัส OTP ที่คุณได้รับ"
                            // An OTP is requested from here only when project is null. Otherwise
                            // this path sends no request.
                            if (body.project == null) {
                                requestOtp(userModel.username!!)
                            }
                            startCountDown()
                            et_otp.requestFocus()
                            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            // SHOW_FORCED opens the keyboard on the code field straight away,
                            // since it was hidden when the button was pressed.
                            imm.showSoftInput(et_otp, InputMethodManager.SHOW_FORCED)
                        }
                    } else {
                        Timber.e("n/a")
                    }
                }
            }
        )
    }

    fun requestOtp(username: String) {
        // The body is only logged and the status is not checked, so a reply that is not a success
        // still counts as sent.
        RemoteManager.getInstance().service.otpRequest(username).enqueue(object : Callback<Any> {

            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val requestOtpBody = response.body()
                Timber.w(Gson().toJson(requestOtpBody))
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                Timber.e("requestOtp failure")
                Toast.makeText(this@OtpActivity, R.string.login_error_text, Toast.LENGTH_LONG).show()
            }
        })
    }

    fun startCountDown() {
        // The extra second makes the first tick show 60 rather than 59. The first tick arrives
        // just under 61000 ms, and integer division turns 60998 into 60. A count already running
        // stops, so one count shows at a time.
        countDownTimer?.cancel()
        countDownTimer = object : CountDownTimer(60 * 1000 + 1000, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 45300 ms left shows 45.
                TimeEndText.setText((millisUntilFinished / 1000).toString() + " วินาที")
            }

            override fun onFinish() {
                // When the count ends the label becomes tappable. A tap requests a new code for
                // currentPhoneNumber and restarts the count, and the next tick replaces this text
                // with seconds again.
                TimeEndText.text = " กดเพื่อขอรหัสใหม่"
                TimeEndText.setOnClickListener {
                    requestOtp(currentPhoneNumber)
                    startCountDown()
                }
            }
        }.start()
    }
}
