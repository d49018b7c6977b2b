/*
 * Optional string attributes read from JSON; a key missing from the payload leaves its field null,
 * since every field defaults to null.
 */
package com.lanrovik.kaitomm.chat.rocketchat.models

import com.google.gson.annotations.SerializedName

class CustomFields(
        @SerializedName("type")
        val type: String?=null
        , @SerializedName("username")
        val username: String? = null
        , @SerializedName("projectName")
        val projectName: String? = null
        , @SerializedName("projectPart")
        val projectPart: String? = null
)
