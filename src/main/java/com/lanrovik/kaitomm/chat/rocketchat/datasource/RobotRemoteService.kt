/*
 * Declares the robot host's single endpoint, a POST that cleans a chat's history and parses the
 * reply as a LoginResponse.
 */
package com.lanrovik.kaitomm.chat.rocketchat.datasource

import com.lanrovik.kaitomm.chat.rocketchat.models.CleanChatHistoryRequest
import com.lanrovik.kaitomm.chat.rocketchat.models.LoginResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface RobotRemoteService {
    @POST("/chats/clean_history")
    fun cleanChatHistory(@Body model: CleanChatHistoryRequest): Call<LoginResponse>
}
