/*
 * Gives chat screens the shared parts of their message list. Subclasses build messagesAdapter and
 * messagesList, supply senderId and implement loadMessages. The list's load-more callback only
 * calls loadMessages, so each subclass decides which page comes next. Selection changes are
 * ignored.
 */
package com.lanrovik.kaitomm.chat

import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.lanrovik.kaitomm.chat.model.Message
import com.lanrovik.kaitomm.chat.rocketchat.repository.ChatRepository
import com.stfalcon.chatkit.commons.ImageLoader
import com.stfalcon.chatkit.messages.MessageHolders
import com.stfalcon.chatkit.messages.MessagesList
import com.stfalcon.chatkit.messages.MessagesListAdapter

/**
 * A chat screen's message list: the adapter and list that the screen builds, the loader that
 * fetches pictures with the chat credentials, the video content type, and older messages loaded
 * when the list is scrolled to its oldest message.
 */
abstract class BaseChatActivity : AppCompatActivity(), MessagesListAdapter.SelectionListener,
    MessagesListAdapter.OnLoadMoreListener, MessageHolders.ContentChecker<Message> {

    companion object {
        const val CONTENT_TYPE_VIDEO: Byte = 1
    }

    abstract val senderId: String

    var messagesAdapter: MessagesListAdapter<Message>? = null
    var messagesList: MessagesList? = null

    /**
     * Every picture request carries the chat token and user id as headers, and an empty value is
     * sent when either is missing. Glide.with(this) ties each load to this activity.
     */
    val imageLoader = ImageLoader { imageView, url, _ ->
        Glide.with(this)
            .load(GlideUrl(url, LazyHeaders.Builder()
                .addHeader("X-Auth-Token", ChatRepository.getAuthToken() ?: "")
                .addHeader("X-User-Id", ChatRepository.getUserId() ?: "")
                .build()))
            .placeholder(R.drawable.img_placeholder)
            .into(imageView)
    }

    abstract fun loadMessages()

    override fun onLoadMore(page: Int, totalItemsCount: Int) {
        loadMessages()
    }

    override fun onSelectionChanged(count: Int) {
    }

    override fun hasContentFor(message: Message, type: Byte): Boolean {
        // The list uses the video holder only for type 1 messages that actually carry a video.
        return type == CONTENT_TYPE_VIDEO && message.getVideo() != null
    }
}
