/* Stand-in for WebRTC's org.webrtc.CapturerObserver (the native media engine can't load on the
 * JVM): where a VideoCapturer would push camera frames into a VideoSource. The stand-in captures
 * no frames, so nothing is delivered to it. */
package org.webrtc;

public interface CapturerObserver {
}
