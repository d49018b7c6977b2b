/*
 * Thin wrappers over the compat permission check and request, for one permission or a batch.
 */
package com.lanrovik.kaitomm.care.util

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionUtil {
    fun checkPermission(context: Context, permission: String): Boolean {
        // Any result other than PERMISSION_GRANTED, a denial included, gives false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * True when every permission is granted; otherwise asks for the missing ones with requestCode,
     * and the answer comes to the activity's onRequestPermissionsResult.
     */
    fun checkPermissions(activity: Activity, permissions: Array<String>, requestCode: Int): Boolean {
        // For example, with camera granted and microphone not, only the microphone is requested.
        // An empty array finds nothing missing and returns true without asking.
        val missing = permissions.filter { !checkPermission(activity, it) }
        if (missing.isEmpty()) {
            return true
        }
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode)
        return false
    }
}
