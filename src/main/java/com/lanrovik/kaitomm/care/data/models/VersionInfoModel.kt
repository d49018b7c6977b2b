/*
 * Wraps the Android version details, which may be absent.
 */
package com.lanrovik.kaitomm.care.data.models

data class VersionInfoModel(
    val android: VersionDetailModel?
)
