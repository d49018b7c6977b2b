/*
 * Gson model of a user as the server sends it, with helpers that derive online state and an avatar
 * URL and that convert it to the app-level chat User.
 */
package com.lanrovik.kaitomm.chat.rocketchat.models

import com.google.gson.annotations.SerializedName
import com.lanrovik.kaitomm.chat.BuildConfig

class User {

    @SerializedName("email")
    val email: String? = null
    @SerializedName("status")
    val status: String? = null
    /**
     * True only when status is exactly "online", so a null or any other status gives false and
     * never null.
     */
    val isOnline: Boolean?
        get() {
            return status == "online"
        }
    @SerializedName("username")
    val username: String? = null
    fun getImageUrl(): String {
        return BuildConfig.CHAT_AVATAR_HOST + "/avatar/" + username
    }

    /**
     * Throws NullPointerException if the JSON had no _id. Online state falls back to false.
     */
    fun toChatUser(): com.lanrovik.kaitomm.chat.model.User {
        return com.lanrovik.kaitomm.chat.model.User(
            id!!,
            name,
            getImageUrl(),
            isOnline ?: false
        )
    }

    @SerializedName("name")
    val name: String? = null
    @SerializedName("_id")
    val id: String? = null
    @SerializedName("avatar")
    val avatar: String? = null

}
