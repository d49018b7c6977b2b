/*
 * Login reply whose data block carries the user id and auth token; data and success have private
 * setters, so other code can only read them.
 */
package com.lanrovik.kaitomm.chat.rocketchat.models

import com.google.gson.annotations.SerializedName

class LoginResponse {
    inner class UserData {
        @SerializedName("userId")
        val userId: String = ""

        @SerializedName("authToken")
        val authToken: String = ""
    }

    @SerializedName("data")
    var data: UserData? = null
        private set

    @SerializedName("success")
    var success: String? = null
        private set
}
