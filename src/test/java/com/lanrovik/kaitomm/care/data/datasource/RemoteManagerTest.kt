package com.lanrovik.kaitomm.care.data.datasource

import com.lanrovik.kaitomm.care.data.models.UserModel
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.data.request.ClientTokenRequest
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.lanrovik.kaitomm.care.startServers
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

@RunWith(RobolectricTestRunner::class)
class RemoteManagerTest {
    @Test
    fun storedTokenGoesAsBearerUnlessTheCallerSetsItsOwn() {
        val server = startServers()
        val logs = mutableListOf<String>()
        val logger = Logger.getLogger(OkHttpClient::class.java.name)
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { logs.add(record.message) }
            override fun flush() {}
            override fun close() {}
        }
        logger.addHandler(handler)
        KaitommTokenRepository.setToken(server.users["0899999999"]!!["token"].asString)
        val service = RemoteManager.getInstance().service

        // The backend knows the user only by the stored token.
        assertEquals("0899999999", service.getUserData().execute().body()!!.username)

        // A new user needs the client token, which the stored user token would replace.
        val clientToken = service.token(ClientTokenRequest()).execute().body()!!.token
        val phone = UserModel().apply { username = "0833333333"; password = "pw" }
        assertEquals(200, service.loginWithPhoneNumber("Bearer $clientToken", phone).execute().code())

        // She signs in again with her password; the hospitals are listed by depth.
        val session = service.onLogin(phone).execute().body()!!.token!!
        assertEquals(listOf("Kaitomm Hospital", "Riverside Hospital"), service.getProject(1).execute().body()!!.map { it.path })

        // The log shows neither tokens nor the password.
        logger.removeHandler(handler)
        assertTrue(logs.isNotEmpty())
        val secrets = listOf(server.users["0899999999"]!!["token"].asString, clientToken, session, "\"pw\"")
        assertTrue(secrets.none { secret -> logs.any { it.contains(secret) } })
    }
}
