/* Stand-in for WebRTC's org.webrtc.DataChannel (the native media engine can't load on the JVM):
 * only named in PeerConnection.Observer.onDataChannel; the stand-in never opens data channels. */
package org.webrtc;

public class DataChannel {
    private DataChannel() {
    }
}
