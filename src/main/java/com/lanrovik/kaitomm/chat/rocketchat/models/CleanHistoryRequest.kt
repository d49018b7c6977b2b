/*
 * Holds the same three required, mutable fields and JSON keys as CleanChatHistoryRequest.
 */
package com.lanrovik.kaitomm.chat.rocketchat.models

import com.google.gson.annotations.SerializedName

data class CleanHistoryRequest (
        @SerializedName("roomId")
        var roomId: String,
        @SerializedName("latest")
        var latest: String,
        @SerializedName("oldest")
        var oldest: String
)
