/*
 * A bound and started Android service that keeps one LiveChatManager for the chat connection and
 * stores the chat credentials and push tokens sent to it by intent. A CHAT_START command stores
 * the user id and auth token in ChatRepository, creates the manager on first use with any listener
 * set earlier, connects it if needed and, once connected, fetches subscriptions and subscribes to
 * the user's notifications. A SAVE_PUSH_TOKEN command stores the token with the app's package
 * name. Bound clients reach the service and its manager through LocalBinder.
 */
package com.lanrovik.kaitomm.chat.rocketchat

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import com.lanrovik.kaitomm.chat.SharePreferenceWrapper
import com.lanrovik.kaitomm.chat.rocketchat.repository.ChatRepository
import com.lanrovik.kaitomm.chat.util.Action

class LiveChatService : Service() {
    companion object {
        const val EXTRA_APP_NAME = "appName"
        const val EXTRA_USER_ID = "userId"
        const val EXTRA_AUTH_TOKEN = "authToken"
        const val EXTRA_PUSH_TOKEN = "pushToken"
    }

    private val binder = LocalBinder()

    inner class LocalBinder : Binder() {
        fun getService(): LiveChatService = this@LiveChatService
        // Returns null until the first CHAT_START command has created the manager.
        fun getManager() = liveChatManager
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    private var liveChatManager: LiveChatManager? = null
    private var listener: LiveChatInterface.NotifyUserListener? = null

    /**
     * A listener set before a CHAT_START command has created the manager is handed to it then.
     */
    fun setListener(listener: LiveChatInterface.NotifyUserListener) {
        this.listener = listener
        liveChatManager?.setListener(listener)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            Action.ACTION_CHAT_START -> {
                // A missing user id or auth token extra throws here, before anything is stored.
                val userId = intent.getStringExtra(EXTRA_USER_ID)!!
                val authToken = intent.getStringExtra(EXTRA_AUTH_TOKEN)!!

                SharePreferenceWrapper.initialize(this)
                ChatRepository.setUserId(userId)
                ChatRepository.setAuthToken(authToken)

                // Later CHAT_START commands reuse the existing manager, so only the stored
                // credentials are replaced.
                if (liveChatManager == null) {
                    liveChatManager = LiveChatManager().apply { setListener(listener) }
                }
                liveChatManager?.let { liveChat ->
                    if (!liveChat.isConnect()) {
                        liveChat.initConnection(object : LiveChatManager.Callback {
                            override fun onConnected() {
                                ChatRepository.fetchSubscriptions()
                                ChatRepository.getUserId()?.let { currentUserId ->
                                    liveChat.subscribeNotifyUser(currentUserId)
                                }
                            }
                        })
                    } else {
                        ChatRepository.fetchSubscriptions()
                        ChatRepository.getUserId()?.let { currentUserId ->
                            liveChat.subscribeNotifyUser(currentUserId)
                        }
                    }
                }
            }

            Action.ACTION_CHAT_SAVE_PUSH_TOKEN -> {
                val packageName = applicationContext.packageName

                SharePreferenceWrapper.initialize(this)

                intent.getStringExtra(EXTRA_PUSH_TOKEN)?.let {
                    ChatRepository.savePushToken(it, packageName)
                }
            }
        }

        return START_STICKY_COMPATIBILITY
    }
}
