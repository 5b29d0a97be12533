/* Stand-in for WebRTC's org.webrtc.VideoSource (the native media engine can't load on the JVM):
 * the source a VideoTrack is made from; its CapturerObserver is what a capturer is given. */
package org.webrtc;

public class VideoSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {
    };

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }
}
