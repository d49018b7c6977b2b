/*
 * Gson model of a stored push token, holding its owner, record id, a token split by apn or gcm
 * platform, app name and enabled flag. Every property defaults to null.
 */
package com.lanrovik.kaitomm.chat.rocketchat.models

import com.google.gson.annotations.SerializedName

class PushToken {

    @SerializedName("userId")
    val userId: String? = null
    @SerializedName("_id")
    val id: String? = null
    @SerializedName("token")
    val token: Token? = null
    @SerializedName("appName")
    var appName: String? = null
    @SerializedName("enabled")
    var enabled: Boolean? = null

    inner class Token {
        @SerializedName("apn")
        var apn: String? = null

        @SerializedName("gcm")
        var gcm: String? = null

    }
}
