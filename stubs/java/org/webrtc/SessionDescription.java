/* Stand-in for WebRTC's org.webrtc.SessionDescription (the native media engine can't load on the
 * JVM): an SDP text with its type. The field names are what the app's Gson code maps. */
package org.webrtc;

public class SessionDescription {
    public enum Type { OFFER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
