/*
 * ChatInputFragment builds one of these for each text it sends, using the room id taken from the
 * view model.
 */
package com.lanrovik.kaitomm.chat.rocketchat.models

import com.google.gson.annotations.SerializedName

/**
 * Sends a text to a room: {"message": {"rid": ..., "msg": ...}}.
 */
data class SendMessageRequest(@SerializedName("message") val message: Content) {
    data class Content(
        @SerializedName("rid") val roomId: String,
        @SerializedName("msg") val msg: String
    )
}
