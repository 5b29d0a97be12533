/* Stand-in for WebRTC's org.webrtc.MediaStreamTrack (the native media engine can't load on the
 * JVM): a track with an id, a kind ("audio" or "video") and an enabled flag. */
package org.webrtc;

public abstract class MediaStreamTrack {
    private final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public abstract String kind();

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
