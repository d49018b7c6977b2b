/*
 * Stand-in for the WebRTC library (org.webrtc; its served builds carry a native engine made for
 * Android, not this JVM): the members that the app calls. See PeerConnection for what it does.
 */
package org.webrtc;

public class AudioSource {
    /**
     * Nothing is freed here, while WebRTC releases the native audio source.
     */
    public void dispose() {
    }
}
