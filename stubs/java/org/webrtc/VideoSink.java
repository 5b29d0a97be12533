/* Stand-in for WebRTC's org.webrtc.VideoSink (the native media engine can't load on the JVM):
 * something a VideoTrack can render into. The stand-in produces no frames, so it has no frame
 * callback. */
package org.webrtc;

public interface VideoSink {
}
