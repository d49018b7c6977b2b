/*
 * Binds an outgoing text message with the sender's name and passes a long press, with the message
 * text, to the listener held in the payload. It expects the payload type of IncomingViewHolder, so
 * one payload object and one listener serve text messages in both directions.
 */
package com.lanrovik.kaitomm.chat.holders

import android.view.View
import android.widget.TextView
import com.lanrovik.kaitomm.chat.R
import com.lanrovik.kaitomm.chat.model.Message
import com.stfalcon.chatkit.messages.MessageHolders

class OutgoingViewHolder(itemView: View, payload: Any?) : MessageHolders.OutcomingTextMessageViewHolder<Message>(itemView, payload) {

    private var messageUserName = itemView.findViewById<TextView>(R.id.messageUserName)

    override fun onBind(message: Message) {
        super.onBind(message)
        messageUserName?.text = message.user.name ?: "unknown"

        // Outgoing text messages share the incoming holder's payload
        val payload = this.payload as IncomingViewHolder.Payload

        // The listener is looked up when the press happens, so it can be assigned after binding.
        itemView.setOnLongClickListener {
            if (payload.avatarClickListener != null) {
                payload.avatarClickListener!!.onLongClick(message.text)
            }
            // True marks the long press as handled whether or not a listener was set.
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
