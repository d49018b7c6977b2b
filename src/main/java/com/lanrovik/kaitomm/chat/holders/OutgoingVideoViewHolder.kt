/*
 * Binds an outgoing video message on a text-message base. It shows the sender's name, loads a
 * bitmap still from the video URL through Glide with the session's auth token and user id as
 * headers, and sends taps on that image, with the URL, to the payload's listener. Either a load or
 * a placeholder reset happens on every bind.
 */
package com.lanrovik.kaitomm.chat.holders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.RequestOptions
import com.lanrovik.kaitomm.chat.R
import com.lanrovik.kaitomm.chat.model.Message
import com.lanrovik.kaitomm.chat.rocketchat.repository.ChatRepository
import com.stfalcon.chatkit.messages.MessageHolders

class OutgoingVideoViewHolder(itemView: View, payload: Any?) : MessageHolders.OutcomingTextMessageViewHolder<Message>(itemView, payload) {

    private var messageUserName = itemView.findViewById<TextView>(R.id.messageUserName)
    private var imageView = itemView.findViewById<ImageView>(R.id.image)

    override fun onBind(message: Message) {
        super.onBind(message)

        messageUserName?.text = message.user.name ?: "unknown"

        // A null or empty URL skips the authenticated network request entirely.
        if (!message.getVideoUrl().isNullOrEmpty()) {
            // Nothing is loaded when the layout has no image view.
            imageView?.let { mImageView ->
                val videoUrl = GlideUrl(
                        message.getVideoUrl(), LazyHeaders.Builder()
                        .addHeader("X-Auth-Token", ChatRepository.getAuthToken()
                                ?: "")
                        .addHeader("X-User-Id", ChatRepository.getUserId() ?: "")
                        .build()
                )

                // The same placeholder covers loading and failure. The size override asks Glide
                // for a 1920x1080 bitmap whatever the view's size.
                val options = RequestOptions()
                        .error(R.drawable.img_placeholder)
                        .placeholder(R.drawable.img_placeholder)
                        .override(1920, 1080)

                Glide.with(itemView.context)
                        .asBitmap()
                        .load(videoUrl)
                        .apply(options)
                        .into(mImageView)
            }
        } else {
            // The placeholder replaces the thumbnail of a message this view showed before.
            imageView?.let { Glide.with(itemView.context).load(R.drawable.img_placeholder).into(it) }
        }

        // The construction payload must be this class's Payload, or the cast throws.
        val payload = this.payload as Payload

        // The listener field is read at click time, so it may be set or changed after binding.
        imageView?.setOnClickListener {
            if (payload.avatarClickListener != null) {
                payload.avatarClickListener!!.onAvatarClick(message.getVideoUrl())
            }
        }

    }

    interface OnAvatarClickListener {
        fun onAvatarClick(videoUrl: String?)
    }

    class Payload {
        var avatarClickListener: OnAvatarClickListener? = null
    }

}
