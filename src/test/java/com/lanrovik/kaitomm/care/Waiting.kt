package com.lanrovik.kaitomm.care

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import stubs.server.StubServers
import stubs.server.StubState

/**
 * Runs the main looper (where the app's callbacks arrive) until the condition holds, for up to ten
 * seconds.
 */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    assertTrue("timed out", condition())
}

/**
 * Starts the stub servers. Retrofit runs the app's callbacks on the main looper only on the Dalvik
 * VM, which Robolectric's JVM isn't: it is told so while it picks its platform, as on a device.
 */
fun startServers(): StubState {
    val vm = System.getProperty("java.vm.name")
    System.setProperty("java.vm.name", "Dalvik")
    try {
        Class.forName("retrofit2.Platform", true, Retrofit::class.java.classLoader)
    } finally {
        System.setProperty("java.vm.name", vm)
    }
    return StubServers.start()
}
