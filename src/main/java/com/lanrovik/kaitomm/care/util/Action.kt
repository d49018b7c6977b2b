/*
 * Declares string constants naming actions for sockets, calls, rooms, chat, group calls and
 * service start and stop. Each value is "action." followed by the constant's name without its
 * ACTION_ prefix, except ACTION_BROADCAST_MSG_RECEIVE, whose words are reordered. Because these
 * are const val, the text is copied into each place that uses it, so senders and receivers match
 * on the string values, and those values are all distinct.
 */
package com.lanrovik.kaitomm.care.util

object Action {

    const val ACTION_START_SOCKET = "action.START_SOCKET"
    const val ACTION_STOP_SOCKET = "action.STOP_SOCKET"
    const val ACTION_REQUEST = "action.REQUEST"

    const val ACTION_FIREBASE_CALLING_CLICK = "action.FIREBASE_CALLING_CLICK"
    const val ACTION_FIREBASE_CALLING_OVERLAY = "action.FIREBASE_CALLING_OVERLAY"
    const val ACTION_FIREBASE_REQUESTED = "action.FIREBASE_REQUESTED"

    const val ACTION_INVITE = "action.INVITE"

    const val ACTION_SOCKET_CONNECTED = "action.SOCKET_CONNECTED"
    const val ACTION_SOCKET_DISCONNECTED = "action.SOCKET_DISCONNECTED"
    const val ACTION_SOCKET_REGISTERED = "action.SOCKET_REGISTERED"
    const val ACTION_SOCKET_RESPONSE_READY = "action.SOCKET_RESPONSE_READY"
    const val ACTION_SOCKET_PROFILE_UPDATED = "action.SOCKET_PROFILE_UPDATED"
    const val ACTION_SOCKET_USER_UPDATED = "action.SOCKET_USER_UPDATED"
    const val ACTION_SOCKET_REQUESTED = "action.SOCKET_REQUESTED"
    /**
     * This differs from ACTION_SOCKET_REQUESTED only by its _SOURCE suffix, so a match on one
     * never catches the other.
     */
    const val ACTION_SOCKET_REQUESTED_SOURCE = "action.SOCKET_REQUESTED_SOURCE"
    const val ACTION_SOCKET_SOURCE_BUSY = "action.SOCKET_SOURCE_BUSY"
    const val ACTION_SOCKET_RESPONSE_ERROR = "action.SOCKET_RESPONSE_ERROR"
    const val ACTION_SOCKET_ICE_CANDIDATE_RECEIVED =
        "action.SOCKET_ICE_CANDIDATE_RECEIVED"
    const val ACTION_SOCKET_REFRESH = "action.SOCKET_REFRESH"
    const val ACTION_CANCEL_REQUEST = "action.CANCEL_REQUEST"
    const val ACTION_SOCKET_RETRY_DIRECT = "action.SOCKET_RETRY_DIRECT"
    const val ACTION_SOCKET_TIMEOUT = "action.SOCKET_TIMEOUT"
    const val ACTION_JOIN_ROOM = "action.JOIN_ROOM"
    const val ACTION_CLOSE_ROOM = "action.CLOSE_ROOM"

    /**
     * The USER_ variants here and below have values separate from ACTION_ACCEPT_CALL,
     * ACTION_REJECT_CALL and ACTION_JOIN_ROOM, so each pair can be told apart.
     */
    const val ACTION_USER_ACCEPT_CALL = "action.USER_ACCEPT_CALL"
    const val ACTION_USER_LEAVE_ROOM = "action.USER_LEAVE_ROOM"


    const val ACTION_JOIN_ROOM_SUCCESS = "action.JOIN_ROOM_SUCCESS"
    const val ACTION_JOIN_ROOM_FAILURE = "action.JOIN_ROOM_FAILURE"
    const val ACTION_ACCEPT_CALL = "action.ACCEPT_CALL"
    const val ACTION_REJECT_CALL = "action.REJECT_CALL"
    const val ACTION_START_CALL = "action.START_CALL"
    const val ACTION_INCOMING_CALL = "action.INCOMING_CALL"
    const val ACTION_CHAT_SUBSCRIBE = "action.CHAT_SUBSCRIBE"
    const val ACTION_CHAT_UNSUBSCRIBE = "action.CHAT_UNSUBSCRIBE"
    const val ACTION_SOCKET_SERVICE_STARTED = "action.SOCKET_SERVICE_STARTED"
    const val ACTION_SOCKET_SERVICE_STOPPED = "action.SOCKET_SERVICE_STOPPED"
    const val ACTION_SOCKET_SERVICE_ERROR = "action.SOCKET_SERVICE_ERROR"


    const val ACTION_START_GROUP_CALL = "action.START_GROUP_CALL"
    const val ACTION_CANCEL_GROUP_CALL = "action.CANCEL_GROUP_CALL"

    const val ACTION_STOP_SERVICE = "action.STOP_SERVICE"

    const val ACTION_CHAT_START = "action.CHAT_START"
    const val ACTION_CHAT_STOP = "action.CHAT_STOP"

    /**
     * Unlike the others, the value reverses the name's word order, so search for
     * "RECEIVE_BROADCAST_MSG" when tracing it by text.
     */
    const val ACTION_BROADCAST_MSG_RECEIVE = "action.RECEIVE_BROADCAST_MSG"

    const val ACTION_USER_REJECT_CALL = "action.USER_REJECT_CALL"
    const val ACTION_USER_JOIN_ROOM = "action.USER_JOIN_ROOM"
    const val ACTION_USER_CANCEL_CALL = "action.USER_CANCEL_CALL"

    /**
     * This value differs from ACTION_JOIN_ROOM_SUCCESS, so a match on one never catches the other.
     */
    const val ACTION_REJOIN_ROOM_SUCCESS = "action.REJOIN_ROOM_SUCCESS"
}
