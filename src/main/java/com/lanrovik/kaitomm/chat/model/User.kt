/*
 * Gson fills the fields from the server's JSON keys, and the getters pass them to ChatKit through
 * IUser. The name may be absent, while online is public.
 */
package com.lanrovik.kaitomm.chat.model

import com.google.gson.annotations.SerializedName
import com.stfalcon.chatkit.commons.models.IUser

/**
 * The author of a chat message as the message list shows it.
 */
class User(
    @SerializedName("_id") private val id: String,
    @SerializedName("name") private val name: String?,
    @SerializedName("avatar") private val avatar: String,
    @SerializedName("online") val online: Boolean
) : IUser {
    override fun getId(): String = id

    override fun getName(): String? = name

    override fun getAvatar(): String = avatar
}
