/*
 * Keeps the chat session's auth token, user id, access token and room subscriptions in memory for
 * the process, and stores a per-room summary in shared preferences so room details can be read
 * back by room id. fetchSubscriptions loads the list from the remote service in the background and
 * passes it to setSubscriptions, which replaces the in-memory list and rewrites the stored JSON.
 * getRoomName and getProjectPart read only that stored JSON, while getPatientSubscription and
 * getSubscriptions read only the in-memory list. savePushToken sends the stored push-token id with
 * the new token and stores whatever id the server returns.
 */
package com.lanrovik.kaitomm.chat.rocketchat.repository

import com.lanrovik.kaitomm.chat.SharePreferenceWrapper
import com.lanrovik.kaitomm.chat.rocketchat.datasource.ChatRemoteManager
import com.lanrovik.kaitomm.chat.rocketchat.models.PushTokenResponse
import com.lanrovik.kaitomm.chat.rocketchat.models.SavePushTokenRequest
import com.lanrovik.kaitomm.chat.rocketchat.models.Subscription
import com.lanrovik.kaitomm.chat.rocketchat.models.SubscriptionListResponse
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

/**
 * As a Kotlin object there is one shared instance: its fields are lost when the process ends, but
 * the preference entries remain.
 */
object ChatRepository {

    private const val SUBSCRIPTION_KEY = "subscription"
    private const val PUSH_TOKEN_ID_KEY = "push-token-id"

    private var authToken: String? = null
    private var userId: String? = null
    private var accessToken: String? = null
    /**
     * Starts empty, so until setSubscriptions runs, getSubscriptions returns an empty list and
     * getPatientSubscription returns null.
     */
    private var subscriptions = emptyList<Subscription>()

    fun setAuthToken(authToken: String) {
        this.authToken = authToken
    }

    fun setUserId(userId: String) {
        this.userId = userId
    }

    fun setAccessToken(accessToken: String) {
        this.accessToken = accessToken
    }

    fun getAuthToken(): String? {
        return authToken
    }

    fun getUserId(): String? {
        return userId
    }

    fun getAccessToken(): String? {
        return accessToken
    }

    /**
     * Rewrites the whole stored entry as one JSON object keyed by room id. Subscriptions with no
     * room id stay in the in-memory list but are not stored. With a repeated room id, such as two
     * subscriptions for "r1", only the last one's fields are kept.
     */
    fun setSubscriptions(subscriptions: List<Subscription>) {
        this.subscriptions = subscriptions
        val jsonObject = JSONObject()
        for (subscription in subscriptions) {
            val roomId = subscription.roomId ?: continue
            val itemObject = JSONObject()
            with(itemObject) {
                put("id", roomId)
                // When customFields or a field is null, org.json's put removes the key, so the
                // stored room object simply lacks that field.
                put("type", subscription.customFields?.type)
                put("username", subscription.customFields?.username)
                put("projectName", subscription.customFields?.projectName)
                put("projectPart", subscription.customFields?.projectPart)
            }
            jsonObject.put(roomId, itemObject)
        }

        val jsonString = jsonObject.toString()
        SharePreferenceWrapper.putString(SUBSCRIPTION_KEY, jsonString)
    }

    /**
     * Works from the stored JSON, so it can answer even after a restart, before any fetch. It
     * returns null if the room is not stored or the stored text is not valid JSON. It returns an
     * empty string if the room was stored without projectName, because optString falls back to "".
     */
    fun getRoomName(roomId: String): String? {
        return try {
            JSONObject(SharePreferenceWrapper.getString(SUBSCRIPTION_KEY))
                .optJSONObject(roomId)?.optString("projectName")
        } catch (e: JSONException) {
            null
        }
    }

    /**
     * Same lookup and fallbacks as getRoomName, reading projectPart instead.
     */
    fun getProjectPart(roomId: String): String? {
        return try {
            JSONObject(SharePreferenceWrapper.getString(SUBSCRIPTION_KEY))
                .optJSONObject(roomId)?.optString("projectPart")
        } catch (e: JSONException) {
            null
        }
    }

    fun uploadImage(roomId: String) {

    }

    fun getSubscriptions(): List<Subscription> {
        return subscriptions
    }

    /**
     * The result arrives later on the callback. A successful response replaces the subscriptions
     * with its update list. A null body or a null update list leaves the current state unchanged.
     * Errors are only logged.
     */
    fun fetchSubscriptions() {
        val call = ChatRemoteManager.getInstance()
            .getService()
            .getSubscriptionList()

        call.enqueue(object : Callback<SubscriptionListResponse> {
            override fun onResponse(call: Call<SubscriptionListResponse>, response: Response<SubscriptionListResponse>) {
                if (response.isSuccessful) {
                    response.body()?.update?.let { setSubscriptions(it) }
                } else {
                    Timber.e(response.message())
                }

            }

            override fun onFailure(call: Call<SubscriptionListResponse>, t: Throwable) {
                Timber.e(t)
            }
        })
    }

    /**
     * Returns the first subscription in list order whose projectPart and username match and whose
     * type is "patient", or null if none matches.
     */
    fun getPatientSubscription(projectPart: String, username: String): Subscription? {
        for (subscription in subscriptions) {
            if (subscription.customFields?.projectPart == projectPart &&
                subscription.customFields?.type == "patient" &&
                subscription.customFields?.username == username) {
                return subscription
            }
        }

        return null
    }

    fun setPushTokenId(id: String) {
        SharePreferenceWrapper.putString(PUSH_TOKEN_ID_KEY, id)
    }

    /**
     * The stored id is the one saved by an earlier successful call. On success, the id from the
     * response replaces it, so the next call sends that id.
     */
    fun savePushToken(token: String, appName: String) {
        val oldPushTokenId = SharePreferenceWrapper.getString(PUSH_TOKEN_ID_KEY)
        val pushTokenRequest = SavePushTokenRequest(oldPushTokenId, "gcm", token, appName)

        val call = ChatRemoteManager.getInstance().getService().savePushToken(pushTokenRequest)
        call.enqueue(object : Callback<PushTokenResponse> {
            override fun onResponse(call: Call<PushTokenResponse>, response: Response<PushTokenResponse>) {
                if (response.isSuccessful) {
                    // If the body, its result or the id is null, the stored id stays as it was.
                    val pushToken = response.body()?.result
                    pushToken?.id?.let { setPushTokenId(it) }
                } else {
                    Timber.e(response.message())
                }
            }

            override fun onFailure(call: Call<PushTokenResponse>, t: Throwable) {
            }
        })
    }
}
