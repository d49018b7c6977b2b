/*
 * Names the two room layouts, each paired with its lowercase text label.
 */
package com.lanrovik.kaitomm.care.ui.room

enum class DisplayLayout(val lowercase: String) {
    GRID("grid"), CONFERENCE("conference")
}
