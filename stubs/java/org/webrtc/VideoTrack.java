/* Stand-in for WebRTC's org.webrtc.VideoTrack (the native media engine can't load on the JVM): a
 * video MediaStreamTrack that records the sinks added to it (no frames reach them). */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id) {
        super(id);
    }

    public void addSink(VideoSink sink) {
        if (sink != null && !sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    @Override
    public String kind() {
        return "video";
    }
}
