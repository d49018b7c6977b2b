/*
 * Do in Robolectric tests what the system would do. They read the queues of started activities and
 * services that Robolectric records, deliver the intents by hand, and use waitFor where the work
 * shows up later. Reading a queue consumes it, so an intent that a helper passes over is gone for
 * any later call.
 */
package com.lanrovik.kaitomm.care

import android.app.Activity
import android.app.Dialog
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.lanrovik.kaitomm.care.ui.texts
import com.lanrovik.kaitomm.care.webrtc.sink.SinkSignallingService
import com.lanrovik.kaitomm.chat.rocketchat.LiveChatService
import com.lanrovik.kaitomm.care.webrtc.source.SourceSignallingService
import java.util.Collections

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
        // Drains the queue until a screen of type T turns up or the queue is empty. break ends the
        // loop on an empty queue so waitFor can try again, and intent stays set across those
        // tries.
        while (intent == null) {
            val next = shadowOf(this).nextStartedActivity ?: break
            if (next.component?.className == T::class.java.name) intent = next
        }
        intent != null
    }
    return intent!!
}

/**
 * The app's service of this type, created, and handed to whatever binds it, as the system would.
 */
inline fun <reified T : Service> boundService(): T {
    val app = RuntimeEnvironment.getApplication()
    val service = Robolectric.buildService(T::class.java).create().get()
    val intent = Intent(app, T::class.java)
    // Robolectric then answers bindService for this component with the service's binder, so a
    // screen that binds it gets this very instance.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, service.onBind(intent))
    return service
}

/**
 * The app's local broadcasts of these actions, as they arrive from now on.
 */
fun localBroadcasts(vararg actions: String): List<Intent> = Collections.synchronizedList(mutableListOf<Intent>()).also { list ->
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(object : BroadcastReceiver() {
        // Called on the main looper. The list is synchronized, and the receiver is never
        // unregistered, so every later broadcast of these actions is added.
        override fun onReceive(context: Context, intent: Intent) {
            list.add(intent)
        }
    }, IntentFilter().apply { actions.forEach { addAction(it) } })
}

/**
 * The dialog on screen that shows the text.
 */
fun dialogShowing(text: String): Dialog {
    // Picks the latest shown dialog that is still showing and has the text anywhere in its window;
    // a dismissed dialog with the same text is skipped.
    val showing = { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && texts(it.window!!.decorView).any { t -> t.contains(text) } } }
    waitFor { showing() != null }
    return showing()!!
}

/**
 * Runs the signalling (and chat) commands that the screens sent, as the system would; gives the
 * commands run.
 */
fun runServiceCommands(source: SourceSignallingService, sink: SinkSignallingService, chat: LiveChatService? = null): List<Intent> =
    generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }.toList().onEach {
        // Every started service is drained, including ones of other types, which are returned but
        // not run. Each command gets flags 0 and startId 1, and chat commands are dropped when no
        // chat service is given.
        when (it.component?.className) {
            SourceSignallingService::class.java.name -> source.onStartCommand(it, 0, 1)
            SinkSignallingService::class.java.name -> sink.onStartCommand(it, 0, 1)
            LiveChatService::class.java.name -> chat?.onStartCommand(it, 0, 1)
        }
    }
