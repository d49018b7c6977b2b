/*
 * Lists the three ways a video tile can be shown; the string argument to each constant is not kept
 * as a property.
 */
package com.lanrovik.kaitomm.care.ui.room

enum class DisplayType(lowercase: String? = null) {
    GRID("grid"), PRESENTER("presenter"), WATCHER("watcher")
}
