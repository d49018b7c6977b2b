/*
 * Chat message read from JSON and turned by toChatMessage into the app's own Message model, which
 * gets a video or image link when a file is attached.
 */
package com.lanrovik.kaitomm.chat.rocketchat.models

import com.google.gson.annotations.SerializedName
import com.lanrovik.kaitomm.chat.BuildConfig
import java.util.Date

class Message(
        @SerializedName("_id")
        val id: String? = null
        , @SerializedName("t")
        val type: String? = null
        , @SerializedName("rid")
        var roomId: String? = null
        , @SerializedName("msg")
        var msg: String? = null
        , @SerializedName("u")
        var user: User? = null
        , @SerializedName("ts")
        var timestamp: Date? = null
        , @SerializedName("file")
        var file: File? = null, @SerializedName("attachments")
        var attachments: List<Attachment>? = null) {
    fun toChatMessage(): com.lanrovik.kaitomm.chat.model.Message {
        // id, user, msg and timestamp are forced with !!, so a null in any of them throws
        // NullPointerException.
        val message = com.lanrovik.kaitomm.chat.model.Message(id!!, user!!.toChatUser(), msg!!, timestamp!!)
        if (file != null) {
            // Only the first attachment whose title equals the file name is used; with no match,
            // no media is set.
            val attachment = attachments?.firstOrNull { it.title == file!!.name }

            // A non-empty video URL takes priority, so an attachment with both URLs becomes a
            // video.
            if (attachment != null && !attachment.videoUrl.isNullOrEmpty()) {
                attachment.videoUrl?.also {
                    // The URL is joined as a plain string onto BuildConfig.CHAT_FILE_HOST, with no
                    // separator added.
                    message.setVideo(com.lanrovik.kaitomm.chat.model.Message.Video(BuildConfig.CHAT_FILE_HOST + it))
                }
            } else if (attachment != null && !attachment.imageUrl.isNullOrEmpty()) {
                attachment.imageUrl?.also {
                    message.setImage(com.lanrovik.kaitomm.chat.model.Message.Image(BuildConfig.CHAT_FILE_HOST + it))
                }
            }
        }
        return message
    }
}
