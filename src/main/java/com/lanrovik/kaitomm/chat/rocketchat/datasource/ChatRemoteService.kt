/*
 * Declares the Retrofit endpoints of the chat server's REST API under /api/v1. They list groups
 * and subscriptions, read group info, moderators and messages, clean history and mark rooms as
 * read, log in, send messages, upload files and save push tokens. Each method returns an
 * unexecuted Call that the caller must enqueue or execute. Paths start with a slash, so Retrofit
 * resolves them against the host of the base URL and drops any path that the base URL has.
 */
package com.lanrovik.kaitomm.chat.rocketchat.datasource

import com.lanrovik.kaitomm.chat.rocketchat.models.CleanHistoryRequest
import com.lanrovik.kaitomm.chat.rocketchat.models.DefaultResponse
import com.lanrovik.kaitomm.chat.rocketchat.models.GroupListResponse
import com.lanrovik.kaitomm.chat.rocketchat.models.GroupResponse
import com.lanrovik.kaitomm.chat.rocketchat.models.LoginRequest
import com.lanrovik.kaitomm.chat.rocketchat.models.LoginResponse
import com.lanrovik.kaitomm.chat.rocketchat.models.MessageListResponse
import com.lanrovik.kaitomm.chat.rocketchat.models.MessageResponse
import com.lanrovik.kaitomm.chat.rocketchat.models.ModeratorListResponse
import com.lanrovik.kaitomm.chat.rocketchat.models.PushTokenResponse
import com.lanrovik.kaitomm.chat.rocketchat.models.SavePushTokenRequest
import com.lanrovik.kaitomm.chat.rocketchat.models.SendMessageRequest
import com.lanrovik.kaitomm.chat.rocketchat.models.SubscriptionListResponse
import com.lanrovik.kaitomm.chat.rocketchat.models.SubscriptionRequest

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ChatRemoteService {
    @GET("/api/v1/groups.list")
    fun getGroupList(): Call<GroupListResponse>

    @GET("/api/v1/subscriptions.get")
    fun getSubscriptionList(): Call<SubscriptionListResponse>

    /**
     * Both parameters default to null, and Retrofit leaves a null query parameter out, so a caller
     * passes just one of roomId or roomName.
     */
    @GET("/api/v1/groups.info")
    fun getGroupInfo(
        @Query("roomId") roomId: String? = null,
        @Query("roomName") roomName: String? = null
    ): Call<GroupResponse>

    @GET("/api/v1/groups.moderators")
    fun getGroupModerators(@Query("roomId") roomId: String): Call<ModeratorListResponse>

    @POST("/api/v1/rooms.cleanHistory")
    fun cleanHistory(@Body model: CleanHistoryRequest): Call<DefaultResponse>

    @POST("/api/v1/subscriptions.read")
    fun readSubscription(@Body model: SubscriptionRequest): Call<String>

    /**
     * Offset and count default to 0 and 100, so a call with only a room id asks for the first
     * hundred messages; Number lets callers pass an Int or a Long.
     */
    @GET("/api/v1/groups.messages")
    fun getGroupMessages(
        @Query("roomId") roomId: String,
        @Query("offset") offset: Number = 0,
        @Query("count") limit: Number = 100
    ): Call<MessageListResponse>

    @POST("/api/v1/login")
    fun login(@Body model: LoginRequest): Call<LoginResponse>

    @GET("/api/v1/me")
    fun me(): Call<LoginResponse>

    @POST("/api/v1/chat.sendMessage")
    fun sendMessage(@Body model: SendMessageRequest): Call<MessageResponse>

    @Multipart
    @POST("/api/v1/rooms.upload/{roomId}")
    fun roomUpload(
        @Path("roomId") roomId: String,
        @Part file: MultipartBody.Part,
        @Part("msg") msg: RequestBody,
        @Part("description") description: RequestBody
    ): Call<MessageResponse>

    /**
     * This is the same upload as roomUpload, but the credentials are given per call. The chat
     * client's interceptor adds its stored X-User-Id and X-Auth-Token only when the request lacks
     * them, so these values take precedence.
     */
    @Multipart
    @POST("/api/v1/rooms.upload/{roomId}")
    fun roomUploadCustomHeaders(
        @Header("X-User-Id") chatUserId: String,
        @Header("X-Auth-Token") chatAuthToken: String,
        @Path("roomId") roomId: String,
        @Part file: MultipartBody.Part,
        @Part("msg") msg: RequestBody,
        @Part("description") description: RequestBody
    ): Call<MessageResponse>

    @POST("/api/v1/push.token")
    fun savePushToken(@Body request: SavePushTokenRequest): Call<PushTokenResponse>
}
