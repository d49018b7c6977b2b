/*
 * Response holding a success value and the list of groups read from the groups key.
 */
package com.lanrovik.kaitomm.chat.rocketchat.models

import com.google.gson.annotations.SerializedName

data class GroupListResponse(
        @SerializedName("success")
        val success: String
        , @SerializedName("groups")
        val groups: List<Group>
)
