/*
 * Setup runs once per process in onCreate, in a fixed order: the static context comes first, so
 * later setup steps and any caller of App.context find it, then preferences, one debug logging
 * tree, notification channels and Fresco. The crash handler is installed last and covers every
 * thread from then on.
 */
package com.lanrovik.kaitomm.care

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Process
import android.util.Log
import com.facebook.drawee.backends.pipeline.Fresco
import com.lanrovik.kaitomm.chat.SharePreferenceWrapper
import timber.log.Timber

/**
 * The application. It holds the app-wide context and sets up what the other parts use: the
 * preferences, logging, the notification channels and the image pipeline. An uncaught exception
 * restarts the launch screen in a new task with its stack trace, for the crash report, and ends
 * the process.
 */
class App : Application() {
    companion object {
        /**
         * Set in onCreate and holds the Application itself, never an activity; reading it before
         * onCreate throws UninitializedPropertyAccessException.
         */
        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context
    }

    private var runInForeground = false
    private var calling = false

    override fun onCreate() {
        super.onCreate()
        context = this
        SharePreferenceWrapper.initialize(this)
        // Planting only when no tree exists keeps a second DebugTree from printing every log line
        // twice.
        if (Timber.treeCount() == 0) {
            Timber.plant(Timber.DebugTree())
        }
        NotificationManager.initNotificationChannel(this)
        Fresco.initialize(this)
        // This replaces the handler for every thread, so the system's own crash handling does not
        // run. The new-task flag lets the launch screen start from this non-activity context, and
        // clear-task drops the old back stack.
        Thread.setDefaultUncaughtExceptionHandler { _, e ->
            startActivity(Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra(MainActivity.EXTRA_CRASH, Log.getStackTraceString(e)))
            Process.killProcess(Process.myPid())
        }
    }

    fun setRunInForeground(runInForeground: Boolean) {
        this.runInForeground = runInForeground
    }

    fun setCalling(calling: Boolean) {
        this.calling = calling
    }
}
