/*
 * Keeps one SharedPreferences file, opened from the application context. initialize must run
 * before any get or put, or the lateinit field throws. Writes use apply, so they return before the
 * data reaches the disk.
 */
package com.lanrovik.kaitomm.chat

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's preferences, shared by the chat and care parts. A missing string reads as the default,
 * "" unless one is given.
 */
object SharePreferenceWrapper {
    private const val PREFERENCES_NAME = "KaidaiSharePrefs"

    private lateinit var preferences: SharedPreferences

    fun initialize(context: Context) {
        preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    fun getString(key: String, default: String = ""): String {
        // Reading with a null default and then ?: means a stored null reads the same as an absent
        // key.
        return preferences.getString(key, null) ?: default
    }

    fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun getBoolean(key: String, default: Boolean): Boolean {
        return preferences.getBoolean(key, default)
    }

    fun putBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }
}
