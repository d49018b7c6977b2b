/*
 * Builds and posts the app's notifications: a generic message, patient and nurse calls, incoming
 * and outgoing calls, alerts and a foreground-service notice, each tied to a channel id and a
 * fixed notification id. Each send method wraps the caller's Intent in a PendingIntent, builds the
 * notification and posts it through NotificationManagerCompat, so posting again under the same id
 * replaces what is shown. On Android 8.0 and later, initNotificationChannel has to run before
 * alert, incoming-call or calling notifications are posted, since a notification on a channel that
 * does not exist is not shown there. The companion also offers cancel helpers that need only a
 * Context.
 */
package com.lanrovik.kaitomm.care

import android.app.Notification
import android.app.NotificationChannel
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * context is a public val because createServiceNotification is a public inline function, and such
 * a function may only use public members of its class.
 */
class NotificationManager(val context: Context) {

    /**
     * Title and message go to createNotification. When clickAction is set, an implicit Intent with
     * that action carries every entry of extras as a string extra and becomes the tap target. For
     * example, clickAction "OPEN" with extras {"room" to "12"} opens the activity that handles
     * "OPEN", with room=12. The notification is posted under id 1, so each call replaces the last
     * generic notification.
     */
    fun sendNotification(title: String?, message: String?, clickAction: String? = null, extras: Map<String, String>? = null) {
        val notification = createNotification(title, message)
            .apply {
                if (clickAction != null) {
                    val intent = Intent(clickAction)
                    extras?.let { map ->
                        for (key in map.keys) {
                            intent.putExtra(key, map[key])
                        }
                    }
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing PendingIntent
                    // for an equal Intent and replaces its extras with these.
                    val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                    // contentIntent is set on the built Notification object, so it applies to both
                    // branches of createNotification.
                    contentIntent = pendingIntent
                }
            }

        val mNotificationManager = NotificationManagerCompat.from(context)
        mNotificationManager.notify(1, notification)
    }

    /**
     * Shows as a full-screen, high-priority call on PATIENT_CALL_CHANNEL_ID under id 2.
     * setTimeoutAfter removes it after 30 seconds, and setAutoCancel removes it on tap.
     */
    fun sendPatientCallNotification(title: String, message: String, intent: Intent) {
        val builder = NotificationCompat.Builder(context.applicationContext, PATIENT_CALL_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(message)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setFullScreenIntent(PendingIntent.getActivity(context.applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT), true)
            .setAutoCancel(true)
            .setTimeoutAfter(30_000L)

        val mNotificationManager = NotificationManagerCompat.from(context.applicationContext)
        mNotificationManager.notify(2, builder.build())
    }

    /**
     * Same as sendPatientCallNotification except for the channel and id 3, so a nurse call does
     * not replace a patient call that is still shown.
     */
    fun sendNurseCallNotification(title: String, message: String, intent: Intent) {
        val builder = NotificationCompat.Builder(context.applicationContext, NURSE_CALL_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(message)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setFullScreenIntent(PendingIntent.getActivity(context.applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT), true)
            .setAutoCancel(true)
            .setTimeoutAfter(30_000L)

        val mNotificationManager = NotificationManagerCompat.from(context.applicationContext)
        mNotificationManager.notify(3, builder.build())
    }

    /**
     * Tapping opens intent. When fullScreenIntent is given it is attached as well, so the system
     * may launch it directly, for example over the lock screen. Without it the call shows only as
     * a high-priority notification. The id is INCOMING_CALL_NOTIFICATION_ID (4), which
     * cancelIncoming removes.
     */
    fun sendIncomingCallNotification(title: String, message: String, intent: Intent, fullScreenIntent: Intent? = null) {
        // The phone bitmap is decoded from resources on every call and shown as the large icon.
        val largeIcon = BitmapFactory.decodeResource(context.resources, R.drawable.phone_icon)

        val pendingIntent = PendingIntent.getActivity(context.applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = NotificationCompat.Builder(context.applicationContext, INCOMING_CALL_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(largeIcon)
            .setContentTitle(title)
            .setContentText(message)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        if (fullScreenIntent != null) {
            builder.setFullScreenIntent(PendingIntent.getActivity(context.applicationContext, 0, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT), true)
        }

        val notification = builder.build()

        val mNotificationManager = NotificationManagerCompat.from(context.applicationContext)
        mNotificationManager.notify(INCOMING_CALL_NOTIFICATION_ID, notification)
    }



    /**
     * With a null intent, pendingIntent stays null and the alert has no tap action. Otherwise
     * tapping opens intent. The id is ALERT_NOTIFICATION_ID (6).
     */
    fun sendAlertNotification(title: String, message: String, intent: Intent? = null) {
        val pendingIntent = intent?.let { PendingIntent.getActivity(context.applicationContext, 0, it, PendingIntent.FLAG_UPDATE_CURRENT) }
        val builder = NotificationCompat.Builder(context.applicationContext, ALERT_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(message)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        val mNotificationManager = NotificationManagerCompat.from(context.applicationContext)
        mNotificationManager.notify(ALERT_NOTIFICATION_ID, builder.build())
    }

    // Cancels the given notification, or all of them when no id is given
    fun cancel(id: Int? = null) {
        val mNotificationManager = NotificationManagerCompat.from(context.applicationContext)
        if (id == null) {
            mNotificationManager.cancelAll()
        } else {
            mNotificationManager.cancel(id)
        }
    }

    /**
     * Built like sendIncomingCallNotification, but on CALLING_CHANNEL_ID and under
     * CALLING_NOTIFICATION_ID (5), so an outgoing and an incoming call can be shown at the same
     * time. title and message fall back to their defaults when omitted.
     */
    fun sendCallingNotification(
        title: String = "(+66) 087 - 000 - 0000",
        message: String = "Calling...",
        intent:Intent,
        fullScreenIntent: Intent? = null
    ) {

        val largeIcon = BitmapFactory.decodeResource(context.resources, R.drawable.phone_icon)

        val pendingIntent = PendingIntent.getActivity(context.applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = NotificationCompat.Builder(context.applicationContext, CALLING_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(largeIcon)
            .setContentTitle(title)
            .setContentText(message)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        if (fullScreenIntent != null) {
            builder.setFullScreenIntent(
                PendingIntent.getActivity(
                    context.applicationContext,
                    0,
                    fullScreenIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                ), true
            )
        }


        val mNotificationManager = NotificationManagerCompat.from(context.applicationContext)
        mNotificationManager.notify(CALLING_NOTIFICATION_ID, builder.build())
    }

    @Suppress("DEPRECATION")
    private fun createNotification(title: String?, message: String?): Notification {
        // Below Android 8.0 channels are ignored, so sound, vibration, lights and priority are set
        // on the notification itself. From 8.0 on these come from OTHER_CHANNEL_ID's settings, so
        // only text and icon are set.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            val notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // setAutoCancel(false) keeps the notification after a tap, and DEFAULT_ALL asks for
            // the default sound, vibration and lights.
            NotificationCompat.Builder(context, OTHER_CHANNEL_ID)
                .setAutoCancel(false)
                .setDefaults(
                    Notification.DEFAULT_ALL
                )
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setTicker(message)
                .setContentTitle(title)
                .setContentText(message)
                .setSound(notificationSound)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build()
        } else {
            Notification.Builder(context, OTHER_CHANNEL_ID)
                .setContentText(message)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .build()
        }
    }

    companion object {

        const val SERVICE_CHANNEL_ID = "kt-hospital-service"
        const val OTHER_CHANNEL_ID = "kt-hospital-other"
        /**
         * Kept distinct from the ids in oldChannelId, which initNotificationChannel deletes.
         */
        const val INCOMING_CALL_CHANNEL_ID = "kt-care-incoming-call-3"
        const val PATIENT_CALL_CHANNEL_ID = "kt-hospital-patient-call"
        const val NURSE_CALL_CHANNEL_ID = "kt-hospital-nurese-call"
        const val WARD_REQ_CHANNEL_ID = "kt-hospital-group-request"
        const val ALERT_CHANNEL_ID = "kt-care-alert-call"
        const val CALLING_CHANNEL_ID = "kt-care-calling-call"

        /**
         * Fixed ids: posting again under one of these replaces the shown notification instead of
         * adding another. The literals 1, 2 and 3 used by the other send methods keep all six ids
         * distinct.
         */
        const val INCOMING_CALL_NOTIFICATION_ID = 4
        const val CALLING_NOTIFICATION_ID = 5
        const val ALERT_NOTIFICATION_ID = 6

        /**
         * Deleted on every call to initNotificationChannel on Android 8.0 and later.
         */
        private val oldChannelId = listOf(
            "kt-care-incoming-call",
            "kt-care-incoming-call-2"
        )

        /**
         * Can be called more than once. createNotificationChannel on an existing id keeps that
         * channel's sound, vibration and the user's choices, and changes only its name and
         * description. A sound or vibration change therefore takes effect only under a new id.
         */
        fun initNotificationChannel(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Get Notification Manager
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager

                // Sounds for the alert and incoming call channels
                val notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                // The alert channel uses the default notification sound. The incoming-call channel
                // uses the default ringtone with ringtone usage, so it plays on the ringtone
                // stream and follows its volume.
                val ringtoneSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                val notificationAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                val ringtoneAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()


                // One variable is reused for each channel; every channel is submitted before the
                // variable points to the next one.
                var channel = NotificationChannel(
                    ALERT_CHANNEL_ID,
                    "Alert",
                    android.app.NotificationManager.IMPORTANCE_HIGH
                )

                // Booleans configuring notification behaviors
                channel.enableLights(true)
                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                channel.setSound(notificationSound, notificationAttributes)
                channel.setShowBadge(true)


                notificationManager.createNotificationChannel(channel)


                channel = NotificationChannel(
                    INCOMING_CALL_CHANNEL_ID,
                    "Incoming Calls",
                    android.app.NotificationManager.IMPORTANCE_HIGH
                )

                // Booleans configuring notification behaviors
                channel.enableLights(true)
                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                channel.setSound(ringtoneSound, ringtoneAttributes)
                channel.setShowBadge(true)
                // Android reads the pattern as alternating off and on durations in milliseconds,
                // starting with an initial delay.
                channel.setVibrationPattern(callVibrationPattern)

                notificationManager.createNotificationChannel(channel)

                // The calling notification opens the screen that waits for a nurse.
                notificationManager.createNotificationChannel(NotificationChannel(
                    CALLING_CHANNEL_ID,
                    "Calling",
                    android.app.NotificationManager.IMPORTANCE_HIGH
                ))

                for ( channelId in oldChannelId ) {
                    notificationManager.deleteNotificationChannel(channelId)
                }
            }
        }

        /**
         * Uses the framework manager from getSystemService, so it needs only a Context and no
         * instance of this class. It removes only id 4.
         */
        fun cancelIncoming(context: Context){
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            notificationManager.cancel(INCOMING_CALL_NOTIFICATION_ID)
        }

        /**
         * Cancels the notification with any id, including ids posted through an instance of this
         * class.
         */
        fun cancel(context: Context, id: Int){
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            notificationManager.cancel(id)
        }

        /**
         * Although declared after initNotificationChannel, this is already set when that function
         * runs, because companion properties are initialised when the companion is first loaded,
         * before any of its functions can execute.
         */
        private val callVibrationPattern = longArrayOf(
            100, 160, 100, 80, 140, 180, 140, 560, 240, 160,
            100, 80, 140, 180, 140, 600, 1300, 160, 100, 80, 140, 180, 140, 560, 240, 160,
            100, 80, 140, 180, 140, 600)
    }

    /**
     * reified T lets T::class.java name the service class chosen at the call site, so the Stop
     * action reaches that exact service.
     */
    inline fun <reified T : Service> createServiceNotification(): Notification {
        // The Stop button starts service T with the action "action.STOP_SERVICE", and T sees that
        // value as the action of the Intent it receives.
        val pendingDismissIntent = PendingIntent.getService(context, 0, Intent(context, T::class.java).apply {
            action = "action.STOP_SERVICE" }, 0)
        // getLaunchIntentForPackage returns null when the package has no launcher activity, and !!
        // then throws NullPointerException. NEW_TASK together with CLEAR_TASK removes the app's
        // existing task, so a tap starts the launcher activity fresh.
        val pendingSendIntent = PendingIntent.getActivity(context, 0,
            context.packageManager.getLaunchIntentForPackage(context.packageName)!!.apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }, 0)

        // setDefaults and setPriority take effect only below Android 8.0; on later versions
        // SERVICE_CHANNEL_ID's settings decide. Auto-cancel is off, so tapping the notice does not
        // remove it.
        return NotificationCompat.Builder(context, SERVICE_CHANNEL_ID)
            .setAutoCancel(false)
            .setDefaults(Notification.DEFAULT_ALL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Service is running")
            .setContentText("Touch to open application")
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingSendIntent)
            .addAction(R.drawable.ic_hangup, "Stop", pendingDismissIntent)
            .build()
    }
}
