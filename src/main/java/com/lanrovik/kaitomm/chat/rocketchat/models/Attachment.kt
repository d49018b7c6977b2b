package com.lanrovik.kaitomm.chat.rocketchat.models

import com.google.gson.annotations.SerializedName

/**
 * A file attached to a message; the URLs are paths on the chat server.
 */
class Attachment(
    @SerializedName("title") val title: String? = null,
    @SerializedName("video_url") val videoUrl: String? = null,
    @SerializedName("image_url") val imageUrl: String? = null
)
