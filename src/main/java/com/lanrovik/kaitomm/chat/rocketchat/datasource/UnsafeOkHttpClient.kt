/*
 * Builds one client the first time it is used and shares it afterwards. Its TLS context is set up
 * with a trust manager whose checks return without throwing and which lists no accepted issuers,
 * and its host name verifier returns true for every host.
 */
package com.lanrovik.kaitomm.chat.rocketchat.datasource

import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * An OkHttp client that accepts any server certificate and host name.
 */
object UnsafeOkHttpClient {
    val unsafeOkHttpClient: OkHttpClient by lazy {
        val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, arrayOf(trustAll), SecureRandom())
        OkHttpClient.Builder()
            .sslSocketFactory(sslContext.socketFactory, trustAll)
            .hostnameVerifier { _, _ -> true }
            .build()
    }
}
