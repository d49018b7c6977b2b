/*
 * Group record with a non-null id, name, counts and last message, read from the annotated keys;
 * the JSON key msgs fills msgCount.
 */
package com.lanrovik.kaitomm.chat.rocketchat.models

import com.google.gson.annotations.SerializedName

data class Group(
        @SerializedName("_id")
        val id: String,
        @SerializedName("name")
        val name: String,
        @SerializedName("msgs")
        val msgCount: Int,
        @SerializedName("usersCount")
        val usersCount: Int,
        @SerializedName("lastMessage")
        val lastMessage: Message
)
