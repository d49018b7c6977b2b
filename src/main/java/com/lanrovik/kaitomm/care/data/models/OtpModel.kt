/*
 * Holds a single nullable otp string that Gson maps to or from JSON.
 */
package com.lanrovik.kaitomm.care.data.models

import com.google.gson.annotations.SerializedName

class OtpModel {
    @SerializedName("otp")
    var otp: String? = null
}
