/*
 * Binds an incoming image message in a chat list. The library base class draws the image, and this
 * holder adds the sender's name and forwards taps on the image, with the message's image URL, to a
 * listener carried in the payload.
 */
package com.lanrovik.kaitomm.chat.holders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lanrovik.kaitomm.chat.R
import com.lanrovik.kaitomm.chat.model.Message
import com.stfalcon.chatkit.commons.models.MessageContentType
import com.stfalcon.chatkit.messages.MessageHolders

class IncomingImageViewHolder(itemView: View, payload: Any?) : MessageHolders.IncomingImageMessageViewHolder<Message>(itemView, payload) {

    private var messageUserName = itemView.findViewById<TextView>(R.id.messageUserName)
    private var imageView = itemView.findViewById<ImageView>(R.id.image)

    override fun onBind(message: Message) {
        super.onBind(message)
        // A null user name shows as "unknown".
        messageUserName?.text = message.user.name ?: "unknown"

        // The cast throws unless the payload given at construction is this class's Payload.
        val payload = this.payload as Payload

        imageView?.setOnClickListener {
            if (payload.avatarClickListener != null) {
                payload.avatarClickListener!!.onAvatarClick(message.imageUrl)
            }
        }

    }

    interface OnAvatarClickListener {
        fun onAvatarClick(imageUrl: String?)
    }

    class Payload {
        var avatarClickListener: OnAvatarClickListener? = null
    }

}
