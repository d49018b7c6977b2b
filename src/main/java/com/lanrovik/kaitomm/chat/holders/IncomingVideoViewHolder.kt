/*
 * Binds an incoming video message on a text-message base. It shows the sender's name, loads the
 * video URL through Glide as a bitmap still using the chat session's auth headers, and passes taps
 * on that image, with the video URL, to the payload's listener. Each bind either starts a load or
 * resets the image to the placeholder.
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

class IncomingVideoViewHolder(itemView: View, payload: Any?) : MessageHolders.IncomingTextMessageViewHolder<Message>(itemView, payload) {

    private var messageUserName = itemView.findViewById<TextView>(R.id.messageUserName)
    private var imageView = itemView.findViewById<ImageView>(R.id.image)

    override fun onBind(message: Message) {
        super.onBind(message)
        messageUserName?.text = message.user.name ?: "unknown"

        // A null or empty URL shows the placeholder.
        if (!message.getVideoUrl().isNullOrEmpty()) {
            // A missing token or user id is sent as an empty header value; the header is never
            // left out.
            imageView?.let { mImageView ->
                val videoUrl = GlideUrl(
                        message.getVideoUrl(), LazyHeaders.Builder()
                        .addHeader("X-Auth-Token", ChatRepository.getAuthToken() ?: "")
                        .addHeader("X-User-Id", ChatRepository.getUserId() ?: "")
                        .build()
                )

                // The placeholder shows while loading and when the load fails. override fixes the
                // target at 1920x1080 instead of the view's size.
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

        // The cast throws unless the payload passed at construction is this class's Payload.
        val payload = this.payload as Payload

        // The listener is read when the tap happens, so one set after binding still receives the
        // click.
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
