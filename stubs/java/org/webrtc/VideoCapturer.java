/* Stand-in for WebRTC's org.webrtc.VideoCapturer (the native media engine can't load on the JVM):
 * a frame source that is initialised once, then started and stopped, and disposed at the end. */
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture();

    void dispose();
}
