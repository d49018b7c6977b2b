/*
 * Stand-in for the WebRTC library (org.webrtc; its served builds carry a native engine made for
 * Android, not this JVM): the members that the app calls. See PeerConnection for what it does.
 */
package org.webrtc;

/** A video track source; its capturer reports to it whether capture runs. */
public class VideoSource {
    private boolean capturing;

    public void dispose() {
        capturing = false;
    }

    /**
     * Makes a new observer each call; WebRTC's returns the same one.
     */
    public CapturerObserver getCapturerObserver() {
        return new CapturerObserver() {
            @Override
            public void onCapturerStarted(boolean success) {
                capturing = success;
            }

            @Override
            public void onCapturerStopped() {
                capturing = false;
            }
        };
    }
}
