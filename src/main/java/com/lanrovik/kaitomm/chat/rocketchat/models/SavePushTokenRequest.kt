/*
 * Body for saving a push token, made of four required non-null strings under the listed JSON keys.
 */
package com.lanrovik.kaitomm.chat.rocketchat.models

import com.google.gson.annotations.SerializedName

data class SavePushTokenRequest(
    @SerializedName("id") var id: String,
    @SerializedName("type") var type: String,
    @SerializedName("value") var value: String,
    @SerializedName("appName") var appName: String
)
