/*
 * Stores and reads one login flag, which reads false until it is first set.
 */
package com.lanrovik.kaitomm.care.util

import android.content.Context
import android.content.SharedPreferences

object ConsultPreference {

    /**
     * The preferences are fetched again on every access via Utils.contextor, and a null context
     * there throws NullPointerException.
     */
    private val preference: SharedPreferences
        get() = Utils.contextor!!.getSharedPreferences(Constants.KEY_PROJECT, Context.MODE_PRIVATE)

    fun isLogin(): Boolean {
        return preference.getBoolean(Constants.KEY_LOGIN, false)
    }

    fun setLogin(isLogin: Boolean) {
        preference.edit().putBoolean(Constants.KEY_LOGIN, isLogin).apply()
    }
}
