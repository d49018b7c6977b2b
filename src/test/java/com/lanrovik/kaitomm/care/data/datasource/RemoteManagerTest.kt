package com.lanrovik.kaitomm.care.data.datasource

import com.lanrovik.kaitomm.care.data.models.UserModel
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.data.request.ClientTokenRequest
import org.junit.Assert.assertEquals
import com.lanrovik.kaitomm.care.startServers
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteManagerTest {
    @Test
    fun storedTokenGoesAsBearerUnlessTheCallerSetsItsOwn() {
        val server = startServers()
        KaitommTokenRepository.setToken(server.users["0899999999"]!!["token"].asString)
        val service = RemoteManager.getInstance().service

        // The backend knows the user only by the stored token.
        assertEquals("0899999999", service.getUserData().execute().body()!!.username)

        // A new user needs the client token, which the stored user token would replace.
        val clientToken = service.token(ClientTokenRequest()).execute().body()!!.token
        val phone = UserModel().apply { username = "0833333333"; password = "pw" }
        assertEquals(200, service.loginWithPhoneNumber("Bearer $clientToken", phone).execute().code())
    }
}
