/*
 * Gson body for push registration, in which only the registration id is required and the OS and
 * app id default to null.
 */
package com.lanrovik.kaitomm.care.data.request

import com.google.gson.annotations.SerializedName

data class RegisterPushRequest(
    @SerializedName("register_id")
    val registerId: String,
    @SerializedName("device_os")
    val deviceOS: String? = null,
    @SerializedName("app_id")
    val appId: String? = null
)
