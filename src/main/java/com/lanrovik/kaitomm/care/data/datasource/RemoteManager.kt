/*
 * Builds the Retrofit service for the care backend and the OkHttp client behind it, and keeps the
 * manager in a lazily created companion instance. Each request first passes an interceptor that
 * fills in a Bearer token when the caller gave no Authorization header and retries once on
 * failure. It then passes a logging interceptor that prints headers with the token redacted.
 */
package com.lanrovik.kaitomm.care.data.datasource

import android.os.Handler
import android.os.Looper
import android.widget.Toast

import com.lanrovik.kaitomm.care.App
import com.lanrovik.kaitomm.care.BuildConfig
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.chat.rocketchat.datasource.UnsafeOkHttpClient

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import timber.log.Timber

class RemoteManager private constructor() {
    private var unsafeClient: OkHttpClient = UnsafeOkHttpClient.unsafeOkHttpClient

    /**
     * Built during construction, so the first getInstance call creates the whole client. Gson maps
     * JSON bodies to the models in both directions.
     */
    val service: RemoteService = Retrofit.Builder()
        .baseUrl(BuildConfig.CARE_HOST)
        .addConverterFactory(GsonConverterFactory.create())
        .client(getClient())
        .build()
        .create(RemoteService::class.java)

    /**
     * The header interceptor is an application interceptor and logging is a network one. Logging
     * therefore runs after the token is set, and runs again for each network attempt, including
     * the retry.
     */
    private fun getClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .addInterceptor(getHeader())
            .addNetworkInterceptor(getLogging())
            .build()
    }

    private fun getLogging(): HttpLoggingInterceptor {
        val logging = HttpLoggingInterceptor()
        // Headers only, with the token redacted: bodies carry credentials, tokens and codes.
        logging.level = HttpLoggingInterceptor.Level.HEADERS
        logging.redactHeader("Authorization")
        return logging
    }

    private fun getHeader(): Interceptor {
        return Interceptor { chain: Interceptor.Chain ->
            val builder: Request.Builder = chain.request().newBuilder()
            val authorizationValue: String? = chain.request().header("Authorization")
            // Only a missing or blank header is filled. Endpoints such as loginWithPhoneNumber
            // that pass a non-blank Authorization value keep it unchanged.
            if (authorizationValue.isNullOrBlank()) {
                val token = KaitommTokenRepository.getToken()
                builder.header("Authorization", "Bearer $token")
                Timber.i("[Authorization] Bearer <redacted>")
            }
            val request: Request = builder.build()
            // On failure, notify the user and retry the request once
            try {
                chain.proceed(request)
            } catch (ex: Exception) {
                // Toast needs a thread with a Looper, but the interceptor runs on whatever thread
                // executes the call, so the message is posted to the main thread.
                val mainHandler = Handler(Looper.getMainLooper())
                mainHandler.post {
                    Toast.makeText(App.context, R.string.network_error_text, Toast.LENGTH_SHORT).show()
                }
                // The second attempt reuses the same built request. If it also throws, the
                // exception leaves the interceptor and propagates to whoever ran the call.
                chain.proceed(request)
            }

        }
    }

    companion object {
        private var ourInstance: RemoteManager? = null

        /**
         * Creates the manager on the first call and returns the stored one afterwards.
         */
        fun getInstance(): RemoteManager {
            if (ourInstance == null) {
                ourInstance = RemoteManager()
            }
            return ourInstance!!
        }
    }
}
