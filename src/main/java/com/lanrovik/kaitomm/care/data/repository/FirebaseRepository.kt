/*
 * Registers this device's Firebase Cloud Messaging token with the backend and manages project
 * topic subscriptions. getFireBaseToken fetches the token asynchronously and passes it to
 * sendRegistrationToServer, which picks an endpoint by the role stored in KaitommTokenRepository.
 * For hospital patients, a token request must first succeed before the robot registration is sent.
 * A successful registration forwards the push token to LiveChatService. Project strings become
 * topic names by keeping the text before '>', replacing spaces with underscores, lowercasing,
 * URI-encoding and prefixing 'project_'.
 */
package com.lanrovik.kaitomm.care.data.repository

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.lanrovik.kaitomm.care.data.datasource.RemoteManager
import com.lanrovik.kaitomm.care.data.request.ClientTokenRequest
import com.lanrovik.kaitomm.care.data.request.RegisterPushRequest
import com.lanrovik.kaitomm.care.data.response.KaitommTokenDto
import com.lanrovik.kaitomm.care.enum_.Role
import com.lanrovik.kaitomm.chat.rocketchat.LiveChatService
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class FirebaseRepository {
    private val gson: Gson by lazy { Gson() }

    fun getFireBaseToken(context: Context) {
        Timber.d("getFireBaseToken")
        // The listener runs once the task completes; on failure it only logs and returns, so
        // nothing is registered.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Timber.w(task.exception, "getInstanceId failed")
                return@addOnCompleteListener
            }

            // Get new registration token
            val token = task.result!!
            Timber.d("Get token: $token")
            sendRegistrationToServer(context, token)
        }
    }

    fun sendRegistrationToServer(context: Context, token: String) {
        // Shared by both role branches: it enqueues the given registration call and, on an HTTP
        // success, starts LiveChatService with the chat-save action and the push token; failures
        // are only logged.
        val callback: (Call<Any>) -> Unit = {
            it.enqueue(object : Callback<Any> {
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    Timber.e(t)
                }

                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    if (response.isSuccessful) {
                        Timber.i("sendRegistrationToServer success")
                        Intent(context, LiveChatService::class.java).apply {
                            action = "action.CHAT_SAVE_PUSH_TOKEN"
                            putExtra("pushToken", token)
                        }.also {
                            context.startService(it)
                        }
                    } else {
                        Timber.e("sendRegistrationToServer error")
                    }
                }

            })
        }

        // Nurse, doctor and home-patient roles register under the stored username with the OS and
        // package name; a null role does nothing and any other role throws.
        when (KaitommTokenRepository.getRole()) {
            Role.NURSE,
            Role.DOCTOR,
            Role.HOME_PATIENT -> callback(
                RemoteManager.getInstance().service.userRegisterPush(
                    KaitommTokenRepository.getUsername(),
                    RegisterPushRequest(
                        registerId = token,
                        deviceOS = "android",
                        appId = context.packageName
                    )
                )
            )
            // Hospital patients first obtain a token, and only after that succeeds is the robot
            // registration sent.
            Role.HOSPITAL_PATIENT -> RemoteManager.getInstance().service.token(ClientTokenRequest()).enqueue(object : Callback<KaitommTokenDto> {
                override fun onFailure(call: Call<KaitommTokenDto>, t: Throwable) {
                    Timber.e(t)
                }

                override fun onResponse(call: Call<KaitommTokenDto>, response: Response<KaitommTokenDto>) {
                    if (response.isSuccessful) {
                        // The token must be stored before the next call, because the Bearer header
                        // reads it back from the repository.
                        KaitommTokenRepository.setKaitommToken(response.body()!!.token)
                        callback(
                            RemoteManager.getInstance().service.robotRegisterPush(
                                "Bearer ${KaitommTokenRepository.getKaitommToken()}",
                                KaitommTokenRepository.getRobotId(),
                                RegisterPushRequest(token)
                            )
                        )
                    } else {
                        Timber.e("n/a")
                    }
                }
            })
            // No role yet: nothing to register
            null -> {}
            else -> throw Exception("invalid role")
        }
    }

    /**
     * Returns early when the main sets match. For example, 'Ward A>Bed 1' and 'Ward A>Bed 2' both
     * reduce to 'Ward A', so the topic would not change.
     */
    fun subscribeToProject(newProject: String, oldProject: String) {
        if (newProject == oldProject) {
            return
        }

        val oldMainSet = getMainSet(oldProject)
        val newMainSet = getMainSet(newProject)
        if (oldMainSet == newMainSet) {
            return
        }

        // 'Ward A' becomes 'ward_a', which encoding leaves unchanged, giving 'project_ward_a'. The
        // old topic is left before the new one is joined.
        val oldTopic = oldMainSet.convertToSnakeCase().encodeUri().let { "project_$it" }
        unsubscribeToTopic(oldTopic)

        val newTopic = newMainSet.convertToSnakeCase().encodeUri().let { "project_$it" }
        subscribeToTopic(newTopic)
    }

    /**
     * Uses the same topic naming as subscribeToProject, so it leaves exactly the topic that was
     * joined there.
     */
    fun unsubscribeProject(project: String) {
        val oldTopic = getMainSet(project).convertToSnakeCase().encodeUri().let { "project_$it" }
        unsubscribeToTopic(oldTopic)
    }


    fun subscribeToTopic(topic: String) {
        // Subscription completes asynchronously, so this returns before Firebase reports the
        // outcome.
        FirebaseMessaging.getInstance()
                .subscribeToTopic(topic)
                .addOnCompleteListener{
                    Timber.d("subscribe topic: $topic success")
                }
    }

    fun unsubscribeToTopic(topic: String) {
        FirebaseMessaging.getInstance()
                .unsubscribeFromTopic(topic)
                .addOnCompleteListener{
                    Timber.d("unsubscribe topic: $topic success")
                }
    }


    /**
     * private method
     */

    private fun getMainSet(project: String): String {
        // Keeps the text before the first '>'; a project without '>' is returned whole.
        return project.split(">")[0]
    }

    private fun String.convertToSnakeCase() : String {
        // Only spaces become underscores; other characters are lowercased with the default locale
        // and then left for encodeUri.
        return this.replace(" ", "_").lowercase(Locale.getDefault())
    }

    private fun String.encodeUri() : String {
        // Uri.encode percent-escapes characters outside the unreserved set, so '&' becomes %26.
        return Uri.encode(this)
    }
}
