/*
 * Declares the outgoing calls and the incoming callbacks of the source side, with no
 * implementation here. Outgoing calls form three groups: video replies that carry a fromSocketId,
 * call-queue signals keyed by project, and room calls keyed by room id and project. Incoming
 * events reach one Listener, whose first four methods have logging bodies and whose others each
 * take the event's JSON object.
 */
package com.lanrovik.kaitomm.care.webrtc.source

import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription
import timber.log.Timber

/**
 * Calls the source side (a patient's device) makes on the signalling channel: answers to a sink's
 * request for its video, the patient's call requests, and the group room's meeting messages.
 */
interface SourceSignallingInterface {

    fun setListener(listener: Listener)

    fun createAnswer(fromSocketId: String?, sessionDescription: SessionDescription)

    fun sendIceCandidate(fromSocketId: String?, iceCandidate: IceCandidate?)

    fun serviceStopped()

    fun responseError(fromSocketId: String?)

    /**
     * Unlike the other replies, it takes a non-null socket id.
     */
    fun sourceBusy(fromSocketId: String)

    fun stop()

    fun callSignal(project: String?)

    fun cancelSignal(project: String?)

    fun sendCompleteSignal()

    fun sendStatus(type: String, field: JSONObject)

    fun joinRoom(roomId: String?, project: String?)

    fun rejoinRoom(roomId: String?, project: String?)

    fun leaveRoom(roomId: String?)

    /**
     * The only call that takes a robot id, and both of its arguments are non-null.
     */
    fun startCalling(robotId: String, roomId: String)

    fun startGroupCall(project: String?)

    fun cancelGroupCall(roomId: String?, project: String?)

    fun acceptCalling(roomId: String?, project: String?)

    fun rejectCalling(roomId: String?, project: String?)

    /**
     * The first four callbacks default to logging only, so an implementer overrides just the
     * events it handles.
     */
    interface Listener {
        fun onSocketConnected(namespace: String) {
            Timber.d("connected $namespace")
        }

        fun onSocketDisconnected(namespace: String) {
            Timber.d("disconnected $namespace")
        }

        fun onProfileUpdated() {
            Timber.d("profile_updated")
        }

        fun onRequest(message: Any?) {
            Timber.d("request $message")
        }

        // From here on the callbacks have no body, so every implementer must handle each of them.
        fun onRequestSource(data: JSONObject)

        fun onIceCandidate(data: JSONObject)

        fun onStopSource(data: JSONObject)

        fun onSinkDisconnect(data: JSONObject)

        fun onJoinRoomSuccess(data: JSONObject)

        fun onRejoinRoomSuccess(data: JSONObject)

        fun onJoinRoomFailure(data: JSONObject)

        fun onUserJoinRoom(data: JSONObject)

        fun onUserLeaveRoom(data: JSONObject)

        fun onInvite(data: JSONObject)

        fun onCloseRoom(data: JSONObject)

        fun onAcceptCalling(data: JSONObject)

        fun onRejectCalling(data: JSONObject)

        fun onCancelCalling(data: JSONObject)

        fun onStartCalling(data: JSONObject)
    }
}
