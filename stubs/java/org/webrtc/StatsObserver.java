/* Stand-in for WebRTC's org.webrtc.StatsObserver (the native media engine can't load on the JVM):
 * receives the reports of PeerConnection.getStats. */
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
