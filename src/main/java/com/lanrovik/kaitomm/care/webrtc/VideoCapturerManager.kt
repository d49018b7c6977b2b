/*
 * Builds a WebRTC camera capturer, preferring a front-facing camera and falling back to any other
 * camera. The enumerator is Camera2 on newer releases and Camera1 on older ones. Returns null when
 * no capturer can be created.
 */
package com.lanrovik.kaitomm.care.webrtc

import android.content.Context
import android.os.Build
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.VideoCapturer

class VideoCapturerManager(private val context: Context) {

    fun createVideoCapturer(): VideoCapturer? {
        // LOLLIPOP is API 21, so Camera2 is used from API 22 up, and API 21 and below use Camera1.
        val enumerator: CameraEnumerator = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            Camera2Enumerator(context)
        } else {
            // The false argument is captureToTexture, so Camera1 frames are delivered as byte
            // buffers rather than as a texture.
            Camera1Enumerator(false).apply { deviceNames }
        }
        val deviceNames = enumerator.deviceNames

        // First, try to find front facing camera
        for (deviceName in deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                // A null events handler means camera open and close events are not reported
                // anywhere.
                val videoCapturer = enumerator.createCapturer(deviceName, null)
                if (videoCapturer != null) {
                    return videoCapturer
                }
            }
        }

        // Front facing camera not found, try something else
        for (deviceName in enumerator.deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                val videoCapturer = enumerator.createCapturer(deviceName, null)
                if (videoCapturer != null) {
                    return videoCapturer
                }
            }
        }

        // Reached when there are no cameras, or when createCapturer returned null for every
        // device.
        return null
    }
}
