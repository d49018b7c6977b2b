/*
 * Builds a lazily created singleton Retrofit client for the robot host and hands out its
 * RobotRemoteService. Every request passes an interceptor that adds a bearer Authorization header
 * from the access token stored in ChatRepository, if one is set. A network logger then records
 * each request and response with that header's value masked.
 */
package com.lanrovik.kaitomm.chat.rocketchat.datasource

import com.lanrovik.kaitomm.chat.BuildConfig
import com.lanrovik.kaitomm.chat.rocketchat.repository.ChatRepository

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

    class RobotRemoteManager private constructor() {
        private var unsafeClient: OkHttpClient = UnsafeOkHttpClient.unsafeOkHttpClient

        private val service: RobotRemoteService

        companion object {
            private var ourInstance: RobotRemoteManager? = null

            /**
             * The first call builds the instance, and later calls return the same one.
             */
            fun getInstance(): RobotRemoteManager {
                if (ourInstance == null) {
                    ourInstance = RobotRemoteManager()
                }
                return ourInstance!!
            }
        }

        /**
         * The base URL comes from the build configuration, and the client built by getClient is
         * the one the service uses.
         */
        init {
            val retrofit = Retrofit.Builder()
                .baseUrl(BuildConfig.ROBOT_HOST)
                .addConverterFactory(GsonConverterFactory.create())
                .client(getClient())
                .build()

            service = retrofit.create(RobotRemoteService::class.java)
        }

        fun getService(): RobotRemoteService {
            return service
        }

        private fun getClient(): OkHttpClient {
            return OkHttpClient.Builder()
                .addInterceptor(getHeader())
                .addNetworkInterceptor(getLogging())
                .build()

        }

        private fun getLogging(): HttpLoggingInterceptor {
            return HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY).apply {
                redactHeader("Authorization")
            }
        }

        private fun getHeader(): Interceptor {
            return Interceptor { chain ->
                val requestBuilder = chain.request().newBuilder()

                // header() replaces any Authorization header the request already has, and with no
                // stored token the request goes out without one.
                ChatRepository.getAccessToken()?.let { accessToken ->
                    requestBuilder.header("Authorization", "Bearer $accessToken")
                }

                val request = requestBuilder.build()
                try {
                    return@Interceptor chain.proceed(request)
                } catch (e: Exception) {
                    e.printStackTrace()
                    return@Interceptor chain.proceed(request)
                }
            }
        }
    }
