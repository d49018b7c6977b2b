/*
 * Gson model for a reply carrying a success value and a single message.
 */
package com.lanrovik.kaitomm.chat.rocketchat.models

import com.google.gson.annotations.SerializedName

data class MessageResponse(
    @SerializedName("success") val success: String,
    @SerializedName("message") val message: Message
)
