/*
 * Test helpers shared by the Robolectric tests. `startServers` must run before anything builds a
 * Retrofit client, because it fixes which platform Retrofit picks before starting the stub
 * backend. `waitFor` drives the main looper between checks, so callbacks that HTTP threads post
 * there get delivered. `HttpLog` attaches itself to the OkHttp client logger when it is
 * constructed and collects messages until `close` detaches it.
 */
package com.lanrovik.kaitomm.care

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import stubs.server.StubServers
import stubs.server.StubState
import java.util.Collections
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

/**
 * Runs the main looper (where the app's callbacks arrive) until the condition holds, for up to ten
 * seconds.
 */
fun waitFor(condition: () -> Boolean) {
    // The deadline is wall-clock time, because the background HTTP threads run in real time, not
    // on the looper's paused clock.
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) {
        // Runs every task already due on the main looper, which is where the app's callbacks land.
        shadowOf(Looper.getMainLooper()).idle()
        // A short real sleep gives worker threads time to finish and post their results before the
        // next check.
        Thread.sleep(20)
    }
    // The condition is checked once more after the loop, so a condition that turns true at the
    // deadline still passes.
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
        // Passing `true` runs the class's static initializer now, while the property still reads
        // "Dalvik". Later loads reuse that initialized class, so restoring the property afterwards
        // does not change the choice.
        Class.forName("retrofit2.Platform", true, Retrofit::class.java.classLoader)
    } finally {
        System.setProperty("java.vm.name", vm)
    }
    return StubServers.start()
}

/**
 * The media players' playback threads running now.
 */
fun playerThreads() = Thread.getAllStackTraces().keys.filter { it.isAlive && it.name == "ExoPlayer:Playback" }

/**
 * The lines that the app's HTTP clients log, from now until it is closed.
 */
class HttpLog : Handler() {
    /**
     * Synchronized because OkHttp can call `publish` from its own threads while the test reads the
     * list.
     */
    val lines: MutableList<String> = Collections.synchronizedList(mutableListOf())

    init {
        Logger.getLogger("okhttp3.OkHttpClient").addHandler(this)
    }

    override fun publish(record: LogRecord) {
        lines.add(record.message)
    }

    override fun flush() {}

    /**
     * Until this runs the handler stays attached to the shared logger and keeps collecting from
     * later requests.
     */
    override fun close() = Logger.getLogger("okhttp3.OkHttpClient").removeHandler(this)
}
