/*
 * Holds the nullable Android version code, version name and update priority.
 */
package com.lanrovik.kaitomm.care.data.models

data class VersionDetailModel(
    val versionCode: Int?,
    val versionName: String?,
    val updatePriority: String?
)
