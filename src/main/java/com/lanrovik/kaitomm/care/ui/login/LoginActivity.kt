/*
 * Login runs as two chained asynchronous requests: a client token first, then the phone login,
 * which needs that token in its header. Each token is stored in KaitommTokenRepository before the
 * next step reads it. Only a ten-character number starts the chain, and only a reply carrying a
 * user token opens the code screen.
 */
package com.lanrovik.kaitomm.care.ui.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.datasource.RemoteManager
import com.lanrovik.kaitomm.care.data.models.UserModel
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.data.request.ClientTokenRequest
import com.lanrovik.kaitomm.care.data.response.KaitommTokenDto
import com.lanrovik.kaitomm.care.util.RandomStringUtil

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

/**
 * The home patient's phone number. The app signs in with a client token, the backend gives the
 * user's token, and VerityOtpActivity asks for the code sent to that number.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var phoneNumberTxt: TextInputEditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        phoneNumberTxt = findViewById(R.id.input_phone_number)
        findViewById<MaterialButton>(R.id.login_btn_next).setOnClickListener { v ->
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Hides the keyboard before validating, so the error or the next screen is not
            // covered.
            imm.hideSoftInputFromWindow(v.windowToken, 0)

            val phoneNumber = phoneNumberTxt.text.toString()
            // Only the length is tested: "0812345678" passes, while nine or eleven characters show
            // the error and send nothing.
            if (phoneNumber.length != 10) {
                phoneNumberTxt.error = getString(R.string.error_phone_number)
            } else {
                phoneNumberTxt.error = null
                // The phone login runs only inside the client token's success path.
                loginToken { loginWithPhone(phoneNumber) }
            }
        }
    }

    private fun loginToken(callback: () -> Unit) {
        RemoteManager.getInstance().service.token(ClientTokenRequest())
            .enqueue(object : Callback<KaitommTokenDto> {
                // A transport failure is only logged; no message is shown and the phone login does
                // not start.
                override fun onFailure(call: Call<KaitommTokenDto>, t: Throwable) {
                    Timber.e(t)
                }

                override fun onResponse(call: Call<KaitommTokenDto>, response: Response<KaitommTokenDto>) {
                    // Retrofit also calls onResponse for error status codes, where body is null;
                    // the chain then stops here.
                    val body = response.body() ?: return
                    KaitommTokenRepository.setKaitommToken(body.token)
                    callback()
                }
            })
    }

    private fun loginWithPhone(phoneNumber: String) {
        // Only username and password are set; every other field goes out null.
        val userModel = UserModel()
        userModel.username = phoneNumber
        // A new random password of length 8 is sent with each attempt.
        userModel.password = RandomStringUtil().random(8)
        RemoteManager.getInstance().service
            .loginWithPhoneNumber("Bearer ${KaitommTokenRepository.getKaitommToken()}", userModel)
            .enqueue(object : Callback<UserModel> {
                override fun onFailure(call: Call<UserModel>, t: Throwable) {
                    Timber.e(t)
                    Toast.makeText(this@LoginActivity, R.string.login_error_text, Toast.LENGTH_LONG).show()
                }

                override fun onResponse(call: Call<UserModel>, response: Response<UserModel>) {
                    // A null body and a body without a token both count as failure.
                    val token = response.body()?.token
                    if (token == null) {
                        Toast.makeText(this@LoginActivity, R.string.login_error_text, Toast.LENGTH_LONG).show()
                        return
                    }
                    KaitommTokenRepository.setToken(token)
                    // The number travels on under "phoneNumber", the extra name InfoActivity also
                    // reads.
                    startActivity(
                        Intent(this@LoginActivity, VerityOtpActivity::class.java)
                            .putExtra("phoneNumber", phoneNumber)
                    )
                }
            })
    }
}
