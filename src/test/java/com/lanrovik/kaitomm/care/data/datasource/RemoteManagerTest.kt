/*
 * Calls the real Retrofit service against the stub servers to check the authorization header. A
 * stored user token identifies the caller, an explicit `Bearer` argument overrides it, and none of
 * the tokens or the password appear in OkHttp's log.
 */
package com.lanrovik.kaitomm.care.data.datasource

import com.lanrovik.kaitomm.care.data.models.UserModel
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.data.request.ClientTokenRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.lanrovik.kaitomm.care.HttpLog
import com.lanrovik.kaitomm.care.startServers
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteManagerTest {
    @Test
    fun storedTokenGoesAsBearerUnlessTheCallerSetsItsOwn() {
        val server = startServers()
        // Created before any request so that every logged line from this test is captured.
        val log = HttpLog()
        // The stub seeds user 0899999999 with a token, which is stored here as the current user's.
        KaitommTokenRepository.setToken(server.users["0899999999"]!!["token"].asString)
        val service = RemoteManager.getInstance().service

        // The backend knows the user only by the stored token.
        assertEquals("0899999999", service.getUserData().execute().body()!!.username)

        // A new user needs the client token, which the stored user token would replace.
        val clientToken = service.token(ClientTokenRequest()).execute().body()!!.token
        val phone = UserModel().apply { username = "0833333333"; password = "pw" }
        // The header passed here, not the stored user token, must reach the server for the new
        // account to be created.
        assertEquals(200, service.loginWithPhoneNumber("Bearer $clientToken", phone).execute().code())

        // She signs in again with her password; the hospitals are listed by depth.
        val session = service.onLogin(phone).execute().body()!!.token!!
        // Project depth 1 yields both top-level hospitals in this order.
        assertEquals(listOf("Kaitomm Hospital", "Riverside Hospital"), service.getProject(1).execute().body()!!.map { it.path })

        // The log shows neither tokens nor the password.
        log.close()
        // A non-empty log shows that logging is active, so the check below is not passing merely
        // because nothing was recorded.
        assertTrue(log.lines.isNotEmpty())
        // The password is matched with its quotes, as it appears as a JSON string value in a
        // logged body; the two bare letters could turn up anywhere.
        val secrets = listOf(server.users["0899999999"]!!["token"].asString, clientToken, session, "\"pw\"")
        assertTrue(secrets.none { secret -> log.lines.any { it.contains(secret) } })
    }
}
