/*
 * Pairs a video id with an active flag that defaults to false.
 */
package com.lanrovik.kaitomm.care.data.models

data class VideoModel (
    val videoId: String,
    val active: Boolean = false
)
