/*
 * Chat message model for the ChatKit message list. The id and author are fixed at construction,
 * and the text and timestamp can be replaced later. Optional image, voice and video attachments
 * sit in nullable fields that only their setters fill, and the image is exposed through ChatKit's
 * image-content interface.
 */
package com.lanrovik.kaitomm.chat.model

import com.stfalcon.chatkit.commons.models.IMessage
import com.stfalcon.chatkit.commons.models.MessageContentType
import java.util.Date

class Message (
    private val id: String,
    private val user: User,
    private var text: String,
    private var createdAt: Date
) : IMessage, MessageContentType.Image, MessageContentType  {

    /**
     * Each attachment starts as null, so getImageUrl and getVideoUrl return null until the
     * matching setter is called with a non-null value.
     */
    private var image: Image? = null
    private var voice: Voice? = null
    private var video: Video? = null

    class Voice(val url: String, val duration: Int? = null){}
    class Image(val url: String){}
    class Video(val url: String, val duration: Int? = null){}

    /**
     * Computed on each read and constant, so every message reports "Sent" whatever its attachments
     * or timestamp.
     */
    val status: String
        get() = "Sent"

    override fun getCreatedAt(): Date {
        return createdAt
    }

    override fun getId(): String {
        return id
    }

    override fun getText(): String {
        return text
    }

    override fun getUser(): User {
        return user
    }

    fun getVideo(): Video? {
        return video
    }

    override fun getImageUrl(): String? {
        return if (image == null) null else image!!.url
    }

    fun getVideoUrl(): String? {
        return if (video == null) null else video!!.url
    }

    fun setText(text: String) {
        this.text = text
    }

    fun setCreatedAt(createdAt: Date) {
        this.createdAt = createdAt
    }

    fun setImage(image: Image?) {
        this.image = image
    }

    fun setVoice(voice: Voice?) {
        this.voice = voice
    }

    fun setVideo(video: Video?) {
        this.video = video
    }
}
