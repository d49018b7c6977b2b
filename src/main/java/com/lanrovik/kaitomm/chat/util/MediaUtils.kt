/*
 * Writes a picture to the gallery through MediaStore and names it after the current time in
 * milliseconds.
 */
package com.lanrovik.kaitomm.chat.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

object MediaUtils {
    /**
     * Adds the picture to the gallery, in the folder named. Returns whether it was written.
     */
    fun saveImage(bitmap: Bitmap, context: Context, folderName: String): Boolean {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "${System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // RELATIVE_PATH only exists from Android 10 (Q) on. On older versions the folder name
            // is not used, and the system decides where the file goes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + folderName)
            }
        }
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
        // Returns false when no output stream can be opened or when compress fails.
        return context.contentResolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) } ?: false
    }
}
