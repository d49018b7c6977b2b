/*
 * Gson model of a streamed notification frame, made of msg and collection strings plus fields
 * holding an event name and a list of args. Each arg carries a title, text and a payload. The
 * payload gives the message id, room id, sender, name and type. Fields, Arg and Payload are inner
 * classes of this one.
 */
package com.lanrovik.kaitomm.chat.rocketchat.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class StreamNotificationMessage : Serializable {

    @SerializedName("msg")
    val msg: String? = null
    @SerializedName("collection")
    val collection: String? = null
    @SerializedName("fields")
    val fields: Fields? = null

    inner class Fields {

        @SerializedName("eventName")
        val eventName: String? = null
        @SerializedName("args")
        val args: List<Arg> = emptyList()

    }

    inner class Arg {

        @SerializedName("title")
        var title: String? = null
        @SerializedName("payload")
        var payload: Payload? = null
        @SerializedName("text")
        var text: String? = null

    }

    inner class Payload {

        @SerializedName("_id")
        var id: String? = null
        @SerializedName("rid")
        var roomId: String? = null
        /**
         * Holds the server-side User from this package, not the app-level chat User.
         */
        @SerializedName("message")
        var message: User? = null
        @SerializedName("name")
        var name: String? = null
        @SerializedName("type")
        var type: String? = null
    }
}
