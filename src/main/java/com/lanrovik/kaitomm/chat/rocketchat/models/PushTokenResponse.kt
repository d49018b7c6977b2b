/*
 * Gson model pairing a nullable success flag with one PushToken result.
 */
package com.lanrovik.kaitomm.chat.rocketchat.models

import com.google.gson.annotations.SerializedName

class PushTokenResponse(
    @SerializedName("success") val success: Boolean? = null,
    @SerializedName("result") val result: PushToken? = null
)
