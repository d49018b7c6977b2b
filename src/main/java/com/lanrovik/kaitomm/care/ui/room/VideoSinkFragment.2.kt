package com.lanrovik.kaitomm.care.ui.room

/**
 * Argument keys are private to this file, so the names may repeat elsewhere.
 */
private const val VIDEO_ID = "videoId"
private const val ROBOT_ID = "robotId"
private const val NAME = "name"
private const val ROLE = "role"
private const val DISPLAY_TYPE = "grid"
