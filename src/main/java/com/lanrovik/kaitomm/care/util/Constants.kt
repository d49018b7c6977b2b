/*
 * Holds the preferences file name and the key of the stored login flag.
 */
package com.lanrovik.kaitomm.care.util

object Constants {
    val KEY_PROJECT = "MyDateKTHospital"
    val KEY_LOGIN = "login"
}
