/*
 * Image height and width, both nullable and typed as Number, so they can hold whole or fractional
 * values.
 */
package com.lanrovik.kaitomm.chat.rocketchat.models

import com.google.gson.annotations.SerializedName

class ImageDimension {
    @SerializedName("height")
    var height: Number? = null

    @SerializedName("width")
    var width: Number? = null
}
