/*
 * Keeps two socket.io connections, one per namespace, and routes what arrives to a single
 * Listener. Every outgoing video message passes through emit, which stamps the message id and the
 * robotId and videoId held at send time. Incoming video messages are dispatched by their "id"
 * field, while /ros events hand their raw first argument on. stop drops both sockets, so the next
 * startSocket builds fresh ones.
 */
package com.lanrovik.kaitomm.care.webrtc.sink;

import com.lanrovik.kaitomm.care.BuildConfig;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.net.URISyntaxException;

import io.socket.client.IO;
import io.socket.client.Socket;
import timber.log.Timber;

/**
 * Signalling client of the sink (a nurse's app, the viewer). On the signalling server's /video
 * namespace it asks the source robotId/videoId for its video and exchanges the WebRTC answer and
 * candidates; on /ros it hears the call queue's requests and the refreshes of robots and users.
 * The mirror of SourceSignallingManager: the same server and message ids.
 */
public class SinkSignallingManager implements SinkSignallingInterface {
    /**
     * Read on every event; with none set, incoming events are dropped.
     */
    private Listener listener;
    private String targetRobotId;
    private String videoId = "0";
    private Socket videoSocket;
    private Socket rosSocket;

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public String getRobotId() {
        return targetRobotId;
    }

    public void setRobotId(String robotId) {
        targetRobotId = robotId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    /**
     * Connects both namespaces as the user; a socket that exists already is kept.
     */
    public void startSocket(String username) {
        IO.Options opts = new IO.Options();
        // forceNew gives each namespace its own connection instead of one shared connection.
        opts.forceNew = true;
        opts.reconnection = true;
        opts.query = "username=" + username;
        try {
            // An existing socket is reused, so calling startSocket again adds no second set of
            // handlers.
            if (videoSocket == null) {
                videoSocket = IO.socket(BuildConfig.SIGNALLING_HOST + "/video", opts);
                // socket.io calls these handlers on its own event thread, so a listener that
                // touches views must move to the main thread.
                videoSocket.on(Socket.EVENT_CONNECT, args -> {
                    Timber.i("[SOCKET] sink /video connected");
                    if (listener != null) listener.onSocketConnected();
                }).on(Socket.EVENT_DISCONNECT, args -> {
                    if (listener != null) listener.onSocketDisconnect();
                }).on("message", args -> {
                    // Only a JSON object as the first argument is read; any other payload, a
                    // string included, is ignored.
                    if (args.length > 0 && args[0] instanceof JSONObject) onMessage((JSONObject) args[0]);
                }).on("serviceStopped", args -> {
                    if (listener != null) listener.onServiceStopped();
                }).on("register", args -> {
                    if (listener != null) listener.onRegister(args.length > 0 && args[0] instanceof JSONObject ? (JSONObject) args[0] : null);
                });
                videoSocket.connect();
            }
            if (rosSocket == null) {
                rosSocket = IO.socket(BuildConfig.SIGNALLING_HOST + "/ros", opts);
                rosSocket.on("request", args -> {
                    if (listener != null) listener.onRequest(args.length > 0 ? args[0] : null);
                }).on("refresh", args -> {
                    if (listener != null) listener.onRefresh(args.length > 0 ? args[0] : null);
                }).on("user_updated", args -> {
                    if (listener != null) listener.onUserUpdated(args.length > 0 ? args[0] : null);
                });
                rosSocket.connect();
            }
        } catch (URISyntaxException e) {
            // A malformed host is only logged and the socket stays null; if /video fails, /ros is
            // never tried.
            Timber.e(e);
        }
    }

    public void stop() {
        if (videoSocket != null) videoSocket.disconnect();
        if (rosSocket != null) rosSocket.disconnect();
        // Nulling both lets the next startSocket create new sockets; the listener and ids are
        // kept.
        videoSocket = null;
        rosSocket = null;
    }

    private void onMessage(JSONObject message) {
        if (listener == null) return;
        Timber.d("onMessage id: %s", message.optString("id"));
        // optString gives "" for a missing id, which falls to the default and is ignored, as is
        // any unknown id.
        switch (message.optString("id")) {
            case "responseReady": listener.onResponseReady(message); break;
            case "iceCandidate": listener.onReceiveIceCandidate(message); break;
            case "responseError": listener.onResponseError(); break;
            case "serviceError": listener.onServiceError(); break;
            case "serviceStarted": listener.onServiceStarted(); break;
            case "retryDirect": listener.onRetryDirect(); break;
            case "sourceDisconnect": listener.onSourceDisconnect(); break;
            case "timeout": listener.onTimeout(); break;
            case "sourceBusy": listener.onSourceBusy(); break;
            default: break;
        }
    }

    private void emit(String id, JSONObject message) {
        try {
            // These keys overwrite any the caller set. org.json removes a key that is put with
            // null, so with no robot id set the message carries no robotId.
            message.put("id", id);
            message.put("robotId", targetRobotId);
            message.put("videoId", videoId);
        } catch (JSONException e) {
            Timber.e(e);
        }
        // Video-namespace payloads are sent as JSON strings, as the source sends them.
        if (videoSocket != null) videoSocket.emit("message", message.toString());
    }

    @Override
    public void requestSource(SessionDescription sdp, String offerType, String name) {
        JSONObject message = new JSONObject();
        try {
            message.put("sdpOffer", sdp.description);
            message.put("offerType", offerType);
            message.put("name", name);
        } catch (JSONException e) {
            Timber.e(e);
        }
        emit("requestSource", message);
    }

    @Override
    public void sendIceCandidate(IceCandidate iceCandidate) {
        JSONObject message = new JSONObject();
        JSONObject candidate = new JSONObject();
        try {
            // The candidate nests under "candidate" with its SDP line, media id and line index;
            // emit then adds id "onIceCandidate", robotId and videoId at the top level.
            candidate.put("candidate", iceCandidate.sdp);
            candidate.put("sdpMid", iceCandidate.sdpMid);
            candidate.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            message.put("candidate", candidate);
        } catch (JSONException e) {
            Timber.e(e);
        }
        emit("onIceCandidate", message);
    }

    @Override
    public void stopSource() {
        // Sends only the three fields emit adds, for example id "stopSource", robotId "r1" and
        // videoId "0".
        emit("stopSource", new JSONObject());
    }
}
