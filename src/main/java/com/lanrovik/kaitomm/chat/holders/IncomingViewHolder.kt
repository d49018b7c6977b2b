/*
 * Binds an incoming text message with the sender's name. A long press on the message is reported,
 * with its text, to the listener held in the payload.
 */
package com.lanrovik.kaitomm.chat.holders

import android.view.View
import android.widget.TextView
import com.lanrovik.kaitomm.chat.R
import com.lanrovik.kaitomm.chat.model.Message
import com.stfalcon.chatkit.messages.MessageHolders

class IncomingViewHolder(itemView: View, payload: Any?) : MessageHolders.IncomingTextMessageViewHolder<Message>(itemView, payload) {

    private var messageUserName = itemView.findViewById<TextView>(R.id.messageUserName)

    override fun onBind(message: Message) {
        super.onBind(message)
        messageUserName?.text = message.user.name ?: "unknown"

        // The cast throws unless the construction payload is this class's Payload.
        val payload = this.payload as Payload

        itemView.setOnLongClickListener {
            if (payload.avatarClickListener != null) {
                payload.avatarClickListener!!.onLongClick(message.text)
            }
            // Returning true consumes the long press even when no listener is set.
            true
        }
    }

    interface OnAvatarClickListener {
        fun onAvatarClick()
        fun onLongClick(text: String)
    }

    class Payload {
        var avatarClickListener: OnAvatarClickListener? = null
    }

}
