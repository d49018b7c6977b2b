/*
 * Binds an outgoing image message by leaving all of onBind to the library's outgoing image holder.
 * The nested listener interface and Payload follow the shape used by the other holders in this
 * package.
 */
package com.lanrovik.kaitomm.chat.holders

import android.view.View
import com.lanrovik.kaitomm.chat.model.Message
import com.stfalcon.chatkit.commons.models.MessageContentType
import com.stfalcon.chatkit.messages.MessageHolders

class OutgoingImageViewHolder(itemView: View, payload: Any?) : MessageHolders.OutcomingImageMessageViewHolder<Message>(itemView, payload) {

    override fun onBind(message: Message) {
        super.onBind(message)
    }

    interface OnAvatarClickListener {
        fun onAvatarClick()
    }

    class Payload {
        var avatarClickListener: OnAvatarClickListener? = null
    }
}
