/*
 * Request body that Gson serializes with snake_case keys, where each credential defaults to a
 * companion constant, so calling the no-argument constructor sends those values.
 */
package com.lanrovik.kaitomm.care.data.request

import com.google.gson.annotations.SerializedName

data class ClientTokenRequest(
    @SerializedName("client_id") val clientId: String = CLIENT_ID,
    @SerializedName("client_secret") val clientSecret: String = CLIENT_SECRET,
) {
    companion object {
        const val CLIENT_ID: String = "<CLIENT_ID>"
        const val CLIENT_SECRET: String = "<CLIENT_SECRET>"
    }
}
