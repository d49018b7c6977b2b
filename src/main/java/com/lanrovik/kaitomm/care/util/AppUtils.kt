/*
 * Shows a toast. The resource-id overload resolves its text through the given context and passes
 * it to the string overload, which maps isLong to the long or short duration.
 */
package com.lanrovik.kaitomm.care.util

import android.content.Context
import android.widget.Toast

object AppUtils {

    fun showToast(context: Context, text:Int, isLong:Boolean) {
        showToast(context, context.getString(text), isLong)
    }

    fun showToast(context: Context, text: String, isLong:Boolean) {
        val length = if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
        val toast = Toast.makeText(context,text,length)
        toast.show()
    }
}
