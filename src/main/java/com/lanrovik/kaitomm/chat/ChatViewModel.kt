/*
 * Holds the room's state as LiveData that only this class can set. The activity writes through the
 * setters, and the fragments observe the read-only views. The setters assign value directly, so
 * they must be called on the main thread. The view model outlives the fragments' views, and a view
 * that observes again receives the current values at once.
 */
package com.lanrovik.kaitomm.chat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lanrovik.kaitomm.chat.rocketchat.datasource.ChatRemoteManager
import com.lanrovik.kaitomm.chat.rocketchat.models.SubscriptionRequest
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

/**
 * The chat screen's room, shared by the screen and its header and input fragments.
 */
class ChatViewModel : ViewModel() {
    private val mutableVideoUrl = MutableLiveData<String>()
    private val mutableRoomId = MutableLiveData<String>()
    private val mutableRoomName = MutableLiveData<String>()
    private val mutableRoomTitle = MutableLiveData<String>()
    private val mutableRoomSubTitle = MutableLiveData<String>()
    /**
     * Both flags start as false rather than null, so observers see false until they are set.
     * Sending and the automatic capture both wait for initialized to be true.
     */
    private val mutableEnableCleanHistory = MutableLiveData(false)
    private val mutableInitialized = MutableLiveData(false)

    val videoUrl: LiveData<String> = mutableVideoUrl
    val roomId: LiveData<String> = mutableRoomId
    val roomName: LiveData<String> = mutableRoomName
    val roomTitle: LiveData<String> = mutableRoomTitle
    val roomSubTitle: LiveData<String> = mutableRoomSubTitle
    val enableCleanHistory: LiveData<Boolean> = mutableEnableCleanHistory
    val initialized: LiveData<Boolean> = mutableInitialized

    fun setVideoUrl(url: String) {
        mutableVideoUrl.value = url
    }

    fun setRoomId(roomId: String) {
        mutableRoomId.value = roomId
    }

    fun setRoomName(roomName: String) {
        mutableRoomName.value = roomName
    }

    fun setRoomTitle(title: String) {
        mutableRoomTitle.value = title
    }

    fun setRoomSubTitle(subTitle: String) {
        mutableRoomSubTitle.value = subTitle
    }

    fun setEnableCleanHistory(enable: Boolean) {
        mutableEnableCleanHistory.value = enable
    }

    fun setInitialized(initialized: Boolean) {
        mutableInitialized.value = initialized
    }

    /**
     * Marks the room's messages read.
     */
    fun readSubscription(roomId: String) {
        // The call runs in the background, and its only outcome is a log line, so a failure leaves
        // the room unread without telling the user.
        ChatRemoteManager.getInstance().getService().readSubscription(SubscriptionRequest(roomId))
            .enqueue(object : Callback<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    Timber.i("[ChatViewModel] room $roomId read: ${response.isSuccessful}")
                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                    Timber.e(t)
                }
            })
    }
}
