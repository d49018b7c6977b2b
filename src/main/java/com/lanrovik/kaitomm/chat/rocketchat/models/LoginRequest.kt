/*
 * A login body written by Gson under the keys "user" and "password".
 */
package com.lanrovik.kaitomm.chat.rocketchat.models

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    @SerializedName("user") val user: String,
    @SerializedName("password") val password: String
)
