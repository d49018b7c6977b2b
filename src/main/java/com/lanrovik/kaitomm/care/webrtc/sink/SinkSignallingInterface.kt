/*
 * Defines the contract between a WebRTC sink and its signalling channel. Calls go out to request a
 * source, trade ICE candidates and stop, and server events come back through Listener.
 */
package com.lanrovik.kaitomm.care.webrtc.sink

import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription
import timber.log.Timber

interface SinkSignallingInterface {

    /**
     * Callers may leave name out, since it defaults to null.
     */
    fun requestSource(sdp: SessionDescription, offerType: String, name: String? = null)

    fun sendIceCandidate(iceCandidate: IceCandidate)

    fun stopSource()

    fun setListener(listener: Listener)

    fun getRobotId(): String?

    interface Listener {
        fun onSocketConnected()

        fun onSocketDisconnect()

        fun onServiceError()

        fun onServiceStarted()

        fun onServiceStopped()

        fun onResponseReady(data: JSONObject)

        fun onResponseError()

        fun onRetryDirect()

        fun onReceiveIceCandidate(data: JSONObject)

        fun onSourceDisconnect()

        fun onTimeout()

        fun onSourceBusy()

        // This and the three callbacks below have default bodies that only log, so an implementer
        // need not override them.
        fun onRegister(data: JSONObject?) {
            Timber.d("register $data")
        }

        fun onRequest(message: Any?) {
            Timber.d("request $message")
        }

        fun onRefresh(message: Any?) {
            Timber.d("refresh $message")
        }

        fun onUserUpdated(message: Any?) {
            Timber.d("user_updated $message")
        }
    }
}
