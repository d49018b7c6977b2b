/*
 * Response that carries only the success value, which stays null when the key is absent.
 */
package com.lanrovik.kaitomm.chat.rocketchat.models

import com.google.gson.annotations.SerializedName

class DefaultResponse {
  @SerializedName("success")
  val success: String? = null
}
