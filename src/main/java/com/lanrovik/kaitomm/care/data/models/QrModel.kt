/*
 * Carries a role and a name, plus optional user, MAC and group ids that Gson maps from snake_case
 * JSON keys.
 */
package com.lanrovik.kaitomm.care.data.models

import com.google.gson.annotations.SerializedName
import com.lanrovik.kaitomm.care.enum_.Role

data class QrModel (
    val role: Role,
    val name: String,
    @SerializedName("user_id")
    val userId: String? = null,
    @SerializedName("mac_id")
    val macId: String? = null,
    @SerializedName("group_id")
    val groupId: String? = null,
)
