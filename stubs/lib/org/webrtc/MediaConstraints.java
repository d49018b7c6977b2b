/*
 * Stand-in for the WebRTC library (org.webrtc; its served builds carry a native engine made for
 * Android, not this JVM): the members that the app calls. See PeerConnection for what it does.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Only mandatory pairs exist here, while WebRTC's class also keeps an optional list.
     */
    public final List<KeyValuePair> mandatory = new ArrayList<>();

    /** The value of a mandatory constraint, or null. */
    String get(String key) {
        for (KeyValuePair pair : mandatory) {
            if (pair.getKey().equals(key)) return pair.getValue();
        }
        return null;
    }
}
