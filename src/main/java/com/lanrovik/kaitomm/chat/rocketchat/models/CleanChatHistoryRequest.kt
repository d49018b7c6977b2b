/*
 * Request body holding a room id and latest and oldest bounds, sent under the JSON keys named in
 * each annotation.
 */
package com.lanrovik.kaitomm.chat.rocketchat.models

import com.google.gson.annotations.SerializedName

data class CleanChatHistoryRequest (
        @SerializedName("roomId")
        var roomId: String,
        @SerializedName("latest")
        var latest: String,
        @SerializedName("oldest")
        var oldest: String
)
