/* Stand-in for WebRTC's org.webrtc.RtpSender (the native media engine can't load on the JVM): the
 * sending side of one local track; its id is the track's id. */
package org.webrtc;

public class RtpSender {
    private final MediaStreamTrack track;

    RtpSender(MediaStreamTrack track) {
        this.track = track;
    }

    public String id() {
        return track.id();
    }

    public MediaStreamTrack track() {
        return track;
    }
}
