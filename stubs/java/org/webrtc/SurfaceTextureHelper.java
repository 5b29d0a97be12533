/* Stand-in for WebRTC's org.webrtc.SurfaceTextureHelper (the native media engine can't load on the
 * JVM): the capture texture helper a VideoCapturer is initialised with; holds its thread name only. */
package org.webrtc;

public class SurfaceTextureHelper {
    private final String threadName;

    private SurfaceTextureHelper(String threadName) {
        this.threadName = threadName;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    /** Nothing to release: there is no thread or texture here. */
    public void dispose() {
    }
}
