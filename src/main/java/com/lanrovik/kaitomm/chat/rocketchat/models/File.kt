/*
 * File reference whose name Message.toChatMessage matches against attachment titles; every field
 * may be null.
 */
package com.lanrovik.kaitomm.chat.rocketchat.models

import com.google.gson.annotations.SerializedName

data class File(
        @SerializedName("_id")
        val id: String? = null,
        @SerializedName("name")
        val name: String? = null,
        @SerializedName("type")
        var type: String? = null
)
