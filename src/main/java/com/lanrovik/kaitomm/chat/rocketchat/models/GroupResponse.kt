/*
 * Response holding a success value and the single group read from the group key.
 */
package com.lanrovik.kaitomm.chat.rocketchat.models

import com.google.gson.annotations.SerializedName

data class GroupResponse(
        @SerializedName("success")
        val success: String,
        @SerializedName("group")
        val group: Group
)
