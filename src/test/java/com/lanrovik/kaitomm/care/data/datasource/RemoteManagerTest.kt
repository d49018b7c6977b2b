package com.lanrovik.kaitomm.care.data.datasource

import com.lanrovik.kaitomm.care.BuildConfig
import com.lanrovik.kaitomm.care.data.models.UserModel
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteManagerTest {
    @Test
    fun storedTokenGoesAsBearerUnlessTheCallerSetsItsOwn() {
        val server = MockWebServer()
        server.start(HttpUrl.get(BuildConfig.CARE_HOST).port())
        try {
            server.enqueue(MockResponse().setBody("{}"))
            server.enqueue(MockResponse().setBody("{}"))
            KaitommTokenRepository.setToken("stored-token")
            val service = RemoteManager.getInstance().service

            service.getUserData().execute()
            assertEquals("Bearer stored-token", server.takeRequest().getHeader("Authorization"))

            service.loginWithPhoneNumber("Bearer client-token", UserModel()).execute()
            assertEquals("Bearer client-token", server.takeRequest().getHeader("Authorization"))
        } finally {
            server.shutdown()
        }
    }
}
