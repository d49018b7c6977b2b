/*
 * Stand-in for the WebRTC library (org.webrtc; its served builds carry a native engine made for
 * Android, not this JVM): the members that the app calls. See PeerConnection for what it does.
 */
package org.webrtc;

/** Captures from one of the device cameras that its enumerator lists; switches to the next. */
class CameraCapturer implements CameraVideoCapturer {
    private final CameraEnumerator enumerator;
    private String deviceName;
    private CapturerObserver observer;
    private boolean capturing;

    CameraCapturer(CameraEnumerator enumerator, String deviceName) {
        this.enumerator = enumerator;
        this.deviceName = deviceName;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, android.content.Context context, CapturerObserver capturerObserver) {
        observer = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        // No camera is opened and no frames reach the observer here, while WebRTC's capturer opens
        // the device and passes each frame to the observer.
        capturing = true;
        if (observer != null) observer.onCapturerStarted(true);
    }

    @Override
    public void stopCapture() {
        if (capturing && observer != null) observer.onCapturerStopped();
        capturing = false;
    }

    @Override
    public void dispose() {
        stopCapture();
        observer = null;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    @Override
    public void switchCamera(CameraSwitchHandler handler) {
        String[] names = enumerator.getDeviceNames();
        if (names.length < 2) {
            if (handler != null) handler.onCameraSwitchError("No camera to switch to");
            return;
        }
        int index = java.util.Arrays.asList(names).indexOf(deviceName);
        deviceName = names[(index + 1) % names.length];
        if (handler != null) handler.onCameraSwitchDone(enumerator.isFrontFacing(deviceName));
    }
}
