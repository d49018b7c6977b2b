/*
 * Gson model for a moderator-list reply whose entries map straight into the app-level chat User.
 */
package com.lanrovik.kaitomm.chat.rocketchat.models

import com.google.gson.annotations.SerializedName
import com.lanrovik.kaitomm.chat.model.User

data class ModeratorListResponse(
    @SerializedName("success") val success: String,
    @SerializedName("moderators") val moderators: List<User>
)
