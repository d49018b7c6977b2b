/*
 * Holds only the status string that Gson reads from a JSON reply.
 */
package com.lanrovik.kaitomm.care.data.models

import com.google.gson.annotations.SerializedName

data class HealthDataResponse(
        @SerializedName("status") var status: String
)
