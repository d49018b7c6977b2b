package com.lanrovik.kaitomm.care

import android.app.Activity
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The next screen of this type that the app starts, launched as the system would launch it.
 */
inline fun <reified T : Activity> Activity.nextScreen(): T =
    Robolectric.buildActivity(T::class.java, nextIntent<T>()).setup().get()

/**
 * The intent of the next screen of this type that the app starts; other screens started before it
 * are passed over.
 */
inline fun <reified T : Activity> Activity.nextIntent(): Intent {
    var intent: Intent? = null
    waitFor {
        while (intent == null) {
            val next = shadowOf(this).nextStartedActivity ?: break
            if (next.component?.className == T::class.java.name) intent = next
        }
        intent != null
    }
    return intent!!
}
