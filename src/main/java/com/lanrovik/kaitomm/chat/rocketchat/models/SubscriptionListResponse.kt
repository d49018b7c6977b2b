package com.lanrovik.kaitomm.chat.rocketchat.models

import com.google.gson.annotations.SerializedName

/**
 * Response carrying the list of updated subscriptions.
 */
class SubscriptionListResponse(
    @SerializedName("success") val success: Boolean? = null,
    @SerializedName("update") val update: List<Subscription>? = null
)
