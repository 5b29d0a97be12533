/* Stand-in for WebRTC's org.webrtc.RtpReceiver (the native media engine can't load on the JVM):
 * the receiving side of one remote track announced in the remote SDP; its id is the track's id. */
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;
    final String ssrc;

    RtpReceiver(MediaStreamTrack track, String ssrc) {
        this.track = track;
        this.ssrc = ssrc;
    }

    public String id() {
        return track.id();
    }

    public MediaStreamTrack track() {
        return track;
    }
}
