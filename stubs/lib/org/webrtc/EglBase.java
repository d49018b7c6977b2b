/*
 * Stand-in for the WebRTC library (org.webrtc; its served builds carry a native engine made for
 * Android, not this JVM): the members that the app calls. See PeerConnection for what it does.
 */
package org.webrtc;

/** The rendering context that views and codecs share. */
public class EglBase {
    public static class Context {
    }

    private Context context = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
        context = null;
    }
}
