package com.lanrovik.kaitomm.chat.rocketchat.datasource

import com.lanrovik.kaitomm.chat.BuildConfig
import com.lanrovik.kaitomm.chat.rocketchat.repository.ChatRepository

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ChatRemoteManager private constructor() {
    private var unsafeClient: OkHttpClient = UnsafeOkHttpClient.unsafeOkHttpClient

    private val service: ChatRemoteService


    companion object {
        private var ourInstance: ChatRemoteManager? = null

        /**
         * The first call builds the Retrofit client, and every later call returns that same
         * instance.
         */
        fun getInstance(): ChatRemoteManager {
            if (ourInstance == null) {
                ourInstance = ChatRemoteManager()
            }
            return ourInstance!!
        }
    }

    init {
        val retrofit = Retrofit.Builder()
            .baseUrl(BuildConfig.CHAT_HOST)
            .addConverterFactory(GsonConverterFactory.create())
            .client(getClient())
            .build()

        service = retrofit.create(ChatRemoteService::class.java)
    }

    fun getService(): ChatRemoteService {
        return service
    }

    private fun getClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .addInterceptor(getHeader())
            .addNetworkInterceptor(getLogging())
            .build()

    }

    private fun getLogging(): HttpLoggingInterceptor {
        return HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.HEADERS).apply {
            // HEADERS level logs no payloads (a login's password, the auth token a body returns),
            // and this header's value is masked.
            redactHeader("X-Auth-Token")
        }
    }

    // Adds the stored chat credentials unless the request already carries them
    private fun getHeader(): Interceptor {
        return Interceptor { chain ->
            val requestBuilder = chain.request().newBuilder()

            // A non-blank header already on the request is kept, so per-call credentials override
            // the stored ones. A null stored value adds nothing.
            ChatRepository.getUserId()?.let { userId ->
                val token = chain.request().header("X-User-Id")
                if (token == null || token.isBlank()) {
                    requestBuilder.header("X-User-Id", userId)
                }
            }

            ChatRepository.getAuthToken()?.let { authToken ->
                val token = chain.request().header("X-Auth-Token")
                if (token == null || token.isBlank()) {
                    requestBuilder.header("X-Auth-Token", authToken)
                }
            }

            val request = requestBuilder.build()
            // On any exception a GET is sent once more, and an exception from that second attempt
            // reaches the caller. Any other method (a message or upload the server may already have)
            // is not sent again.
            try {
                return@Interceptor chain.proceed(request)
            } catch (e: Exception) {
                e.printStackTrace()
                if (request.method() != "GET") throw e
                return@Interceptor chain.proceed(request)
            }
        }
    }
}
