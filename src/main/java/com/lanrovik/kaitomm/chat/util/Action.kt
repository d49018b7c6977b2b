/*
 * Shared string constants: the name "action" and three action identifier values.
 */
package com.lanrovik.kaitomm.chat.util

object Action {

    const val ACTION = "action"

    const val ACTION_SEND_CAPTURE_TO_CHAT = "action.SEND_CAPTURE_TO_CHAT"

    const val ACTION_CHAT_START = "action.CHAT_START"
    const val ACTION_CHAT_SAVE_PUSH_TOKEN = "action.CHAT_SAVE_PUSH_TOKEN"
}
