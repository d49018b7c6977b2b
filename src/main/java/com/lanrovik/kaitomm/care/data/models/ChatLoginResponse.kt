/*
 * Response of the chat login request, holding a user id and an auth token.
 */
package com.lanrovik.kaitomm.care.data.models

data class ChatLoginResponse(val userId: String?, val authToken: String?)
