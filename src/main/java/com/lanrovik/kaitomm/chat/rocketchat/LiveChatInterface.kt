/*
 * Callback contracts for the live chat connection: connection and message events, messages for one
 * subscribed room, and user notifications that carry only a room id.
 */
package com.lanrovik.kaitomm.chat.rocketchat

import com.lanrovik.kaitomm.chat.rocketchat.models.Message

interface LiveChatInterface {

    interface Listener {
        fun onConnected()
        fun onDisconnected()
        fun onChanged()
        fun onMessage(message: Message)
        fun onMessages(messages: List<Message>)
    }

    interface RoomListener {
        fun onMessage(message: Message)
    }

    interface NotifyUserListener {
        fun onMessage(roomId: String)
    }

}
