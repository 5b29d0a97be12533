/* Stand-in for WebRTC's org.webrtc.MediaConstraints (the native media engine can't load on the
 * JVM): a list of mandatory key/value pairs. The stand-in engine records but does not act on them. */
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

        @Override
        public String toString() {
            return key + ": " + value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
}
