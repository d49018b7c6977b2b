/*
 * Gson model for a reply holding a success value and a list of messages.
 */
package com.lanrovik.kaitomm.chat.rocketchat.models

import com.google.gson.annotations.SerializedName

data class MessageListResponse(
    @SerializedName("success") val success: String,
    @SerializedName("messages") val messages: List<Message>
)
