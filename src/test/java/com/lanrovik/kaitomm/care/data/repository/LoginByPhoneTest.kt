/*
 * Walks a new phone user through the backend calls in order. The client token creates the account,
 * and the returned user token is stored so later calls act as that user. The user then requests an
 * OTP, a wrong code gets a 400 and the real one is verified, and the verified user is saved and
 * recognized by the backend.
 */
package com.lanrovik.kaitomm.care.data.repository

import com.lanrovik.kaitomm.care.data.datasource.RemoteManager
import com.lanrovik.kaitomm.care.data.models.OtpModel
import com.lanrovik.kaitomm.care.data.models.UserModel
import com.lanrovik.kaitomm.care.data.request.ClientTokenRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import com.lanrovik.kaitomm.care.startServers
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.StubState

@RunWith(RobolectricTestRunner::class)
class LoginByPhoneTest {
    /**
     * A fresh stub backend is started before each test.
     */
    private lateinit var server: StubState

    @Before
    fun setUp() {
        server = startServers()
    }

    @Test
    fun newUserLogsInWithTheCodeAndIsSaved() {
        val service = RemoteManager.getInstance().service
        val clientToken = service.token(ClientTokenRequest()).execute().body()!!.token
        // Stored so the repository holds the client token while the account is created.
        KaitommTokenRepository.setKaitommToken(clientToken)
        val phone = UserModel().apply { username = "0811111111"; password = "x8Yq2!aB" }
        val created = service.loginWithPhoneNumber("Bearer $clientToken", phone).execute().body()!!
        // From here on the service's calls go out as the new user.
        KaitommTokenRepository.setToken(created.token!!)
        // A just-created account has no project yet.
        assertNull(created.project)

        service.otpRequest("0811111111").execute()
        val wrong = OtpModel().apply { otp = "not-it" }
        assertEquals(400, service.otpValidate("0811111111", wrong).execute().code())
        // The stub reports the code it issued for this phone, in place of a text message.
        val code = OtpModel().apply { otp = server.code("0811111111") }
        val verified = service.otpValidate("0811111111", code).execute().body()!!
        assertTrue(verified.verify!!)

        // Saved with no role argument, as the phone login saves her.
        KaitommTokenRepository.saveUser(RuntimeEnvironment.getApplication(), verified)
        assertEquals("0811111111", service.getUserData().execute().body()!!.username)
    }
}
