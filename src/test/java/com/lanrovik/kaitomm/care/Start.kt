/*
 * Grants the permissions, sets the serial, builds the chosen first screen and then follows the
 * screens it starts for up to ten rounds, idling the main looper within each round. At the end it
 * reads the visible texts of the last screen built and draws its window.
 */
package com.lanrovik.kaitomm.care

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanrovik.kaitomm.care.ui.welcome.WelcomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import java.io.File

/**
 * The start (README): `-Dstart=care` or `kiosk` (built with -Dflavor=kiosk) launches MainActivity,
 * `-Dstart=hospital` WelcomeActivity, under Robolectric against the stub servers; follows the
 * screens it starts, prints the activity on top and its texts, and saves a PNG of its window in
 * target/start-<name>.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        startServers()
        // With no property set, it starts the hospital side.
        val name = System.getProperty("start") ?: "hospital"
        // The user accepts the permission prompts; a kiosk has the seed's serial number.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)
        ShadowBuild.setSerial("KIOSK-0001")
        var activity: Activity = Robolectric.buildActivity(
            when (name) {
                "care", "kiosk" -> MainActivity::class.java
                "hospital" -> WelcomeActivity::class.java
                else -> throw IllegalArgumentException("no start named $name")
            }
        ).setup().get()
        repeat(10) {
            // Each round idles the main looper 50 times with a 10 ms sleep each time, about half a
            // second, so replies from the background can post their work.
            repeat(50) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            // A round with no started screen keeps the current one. return@repeat moves on to the
            // next round; it does not end the loop.
            val next = shadowOf(activity).nextStartedActivity ?: return@repeat
            // The started intent is passed so that the screen gets its extras. Only the next
            // screen in the queue is followed in each round.
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next)
                .setup().get()
        }
        println("Activity on top: ${activity.javaClass.name}")
        texts(activity.window.decorView).forEach { println("  $it") }
        val view = activity.window.decorView
        // createBitmap rejects a width or height of zero, so a window that was never laid out
        // still gives a 1×1 picture.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The target folder must already exist, or opening the file throws.
        File("target/start-$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window saved in target/start-$name.png")
    }

    /**
     * Walks the views depth-first. A view that isn't VISIBLE hides its whole subtree, blank texts
     * are dropped, and buttons and edit boxes count because they are TextViews.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
