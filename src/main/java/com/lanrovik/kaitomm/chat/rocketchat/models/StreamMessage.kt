/*
 * Gson reads a frame into fields that can all be null, so a frame missing any part gives null
 * values instead of an error. Each Arg becomes one Message through toMessage.
 */
package com.lanrovik.kaitomm.chat.rocketchat.models

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * A "changed" frame of the stream-room-messages subscription. Its messages carry their dates as
 * EJSON ({"$date": milliseconds}), so they are read apart and turned into Message.
 */
class StreamMessage(@SerializedName("fields") val fields: Fields? = null) {
    class Fields(@SerializedName("args") val args: List<Arg>? = null)

    class Arg(
        @SerializedName("_id") val id: String? = null,
        @SerializedName("t") val type: String? = null,
        @SerializedName("rid") val roomId: String? = null,
        @SerializedName("msg") val msg: String? = null,
        @SerializedName("u") val user: User? = null,
        @SerializedName("ts") val timestamp: EJsonDate? = null,
        @SerializedName("file") val file: File? = null,
        @SerializedName("attachments") val attachments: List<Attachment>? = null
    ) {
        fun toMessage(): Message {
            // The milliseconds become a Date; a missing ts or $date gives a null date.
            return Message(id, type, roomId, msg, user, timestamp?.date?.let { Date(it) }, file, attachments)
        }
    }

    /**
     * The backslash stops Kotlin from reading $date as a string template.
     */
    class EJsonDate(@SerializedName("\$date") val date: Long? = null)
}
