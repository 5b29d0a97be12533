/* Stand-in for WebRTC's org.webrtc.AudioTrack (the native media engine can't load on the JVM): an
 * audio MediaStreamTrack; plays and records nothing. */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }

    @Override
    public String kind() {
        return "audio";
    }
}
