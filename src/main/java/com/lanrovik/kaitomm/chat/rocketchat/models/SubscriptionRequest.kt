/*
 * Request body that names a room by its id under the key rid.
 */
package com.lanrovik.kaitomm.chat.rocketchat.models

import com.google.gson.annotations.SerializedName

data class SubscriptionRequest(
    @SerializedName("rid") var rid: String
)
