/*
 * Extension functions that hide or show the soft keyboard for a view, activity or fragment, and
 * change an activity's window: keep the screen on, show it over the lock screen, and set its
 * brightness. All keyboard helpers work through InputMethodManager. The MotionEvent variant is
 * meant to receive touch events, so that a tap released outside the focused text field clears its
 * focus and closes the keyboard.
 */
package com.lanrovik.kaitomm.chat.common

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.fragment.app.Fragment

/**
 * Hides the keyboard of whichever window the given view is attached to, found through its window
 * token.
 */
fun Context.hideKeyboard(view: View) {
    val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * Uses the focused view when it is an EditText; otherwise it uses a newly created View of this
 * activity.
 */
fun Activity.hideKeyboard() {
    if (currentFocus is EditText)
        hideKeyboard(currentFocus ?: View(this))
    else
        hideKeyboard(View(this))
}

/**
 * Does nothing while the fragment has no view, and the activity call is skipped when the fragment
 * is detached.
 */
fun Fragment.hideKeyboard() {
    view?.let { view ->
        activity?.hideKeyboard(view)
    }
}

fun Context.showKeyboard(editText: EditText) {
    editText.requestFocus()
    // The 400 ms delay lets the focus request take effect before the keyboard is requested.
    // Afterwards, non-empty text gets the cursor at its end, so "abc" puts it at index 3.
    editText.postDelayed({
        val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(editText, 0)

        if (editText.text.toString().isNotEmpty()) editText.setSelection(editText.text.toString().length)
    }, 400)
}


/**
 * Only ACTION_UP counts. Raw screen coordinates are checked against the field's global visible
 * rectangle, so a release inside the field keeps its focus.
 */
fun Activity.hideKeyboard(event: MotionEvent) {
    if (event.action == MotionEvent.ACTION_UP) {
        val v = currentFocus ?: return
        if (v is EditText) {
            val outRect = Rect()
            v.getGlobalVisibleRect(outRect)
            if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                v.clearFocus()
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }
    }
}

fun Activity.keepScreenOn() {
    window
            .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
}

fun Activity.showWhenLocked() {
    // API 27+ uses Activity methods and older ones use window flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(true)
        setTurnScreenOn(true)
    } else {
        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    }

    // On API 26+ the keyguard service is asked to dismiss the lock screen, and the null argument
    // means no callback hears the result.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        (getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).requestDismissKeyguard(this, null)
    } else {
        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
    }

}

/**
 * screenBrightness takes 0 to 1, and a negative value means the system default. Reassigning
 * window.attributes is what applies the change.
 */
fun Activity.setBrightness(brightness: Float) {
    val lp = window.attributes
    lp.screenBrightness = brightness
    window.attributes = lp
}
