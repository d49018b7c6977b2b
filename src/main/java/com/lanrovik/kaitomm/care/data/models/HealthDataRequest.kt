/*
 * Wraps a HealthDataPayload with the reporting username and a numeric time value so Gson can send
 * them as one JSON object.
 */
package com.lanrovik.kaitomm.care.data.models

import com.google.gson.annotations.SerializedName

data class HealthDataRequest(
        @SerializedName("data") val data: HealthDataPayload,
        @SerializedName("time") val timestamp: Long,
        @SerializedName("username") val username: String
)
