/*
 * Robot record read and written by the robot endpoints. robotType maps to the JSON key robot_type,
 * and the other keys match the property names. Its mutable fields let callers edit a record before
 * sending it back through updateRobot.
 */
package com.lanrovik.kaitomm.care.data.models

import com.google.gson.annotations.SerializedName

open class ContactModel(
    @SerializedName("username") var username: String? = null,
    @SerializedName("robot_type") var robotType: String? = null,
    @SerializedName("name") var name: String? = null,
    @SerializedName("robotId") var robotId: String? = null,
    var lastCallTime: String? = null,
    var project: String? = null,
    var error: String? = null,
    var active: Boolean = false,
    var videos: Map<String, VideoModel>? = null
)
