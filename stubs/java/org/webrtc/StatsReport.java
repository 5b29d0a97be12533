/* Stand-in for WebRTC's org.webrtc.StatsReport (the native media engine can't load on the JVM):
 * one stats report (id, type such as "ssrc", timestamp in ms, name/value pairs with the values as
 * text), as built by the stand-in PeerConnection.getStats. */
package org.webrtc;

public class StatsReport {
    public static class Value {
        public final String name;
        public final String value;

        public Value(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public final String id;
    public final String type;
    public final double timestamp;
    public final Value[] values;

    public StatsReport(String id, String type, double timestamp, Value[] values) {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
        this.values = values;
    }
}
