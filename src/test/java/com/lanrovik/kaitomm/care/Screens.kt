package com.lanrovik.kaitomm.care

import android.app.Activity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The screen that this one starts, launched as the system would launch it.
 */
fun <T : Activity> Activity.nextScreen(): T {
    waitFor { shadowOf(this).peekNextStartedActivity() != null }
    val intent = shadowOf(this).nextStartedActivity
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
}
