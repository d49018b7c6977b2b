/*
 * Token response mapped from snake_case JSON keys, where expires_in becomes validTimeInSecond, a
 * lifetime counted in seconds rather than an absolute time.
 */
package com.lanrovik.kaitomm.care.data.response

import com.google.gson.annotations.SerializedName

class KaitommTokenDto(
    @SerializedName("access_token")
    val token: String,
    @SerializedName("token_type")
    val tokenType: String,
    @SerializedName("expires_in")
    val validTimeInSecond: Long,
    @SerializedName("refresh_token")
    val refreshToken: String,
)
