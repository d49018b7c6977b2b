/*
 * Gson model of a room subscription, with room id and type, last message, user, timestamp, unread
 * count, open and alert flags, and custom fields. Every property is nullable and defaults to null.
 */
package com.lanrovik.kaitomm.chat.rocketchat.models

import com.google.gson.annotations.SerializedName
import java.util.Date

class Subscription(
    @SerializedName("_id") val id: String? = null,
    @SerializedName("t") val type: String? = null,
    @SerializedName("rid") var roomId: String? = null,
    @SerializedName("msg") var msg: String? = null,
    @SerializedName("u") var user: User? = null,
    @SerializedName("ts") var timestamp: Date? = null,
    @SerializedName("unread") var unread: Int? = null,
    @SerializedName("open") var open: Boolean? = null,
    @SerializedName("alert") var alert: Boolean? = null,
    @SerializedName("customFields") val customFields: CustomFields? = null
)
