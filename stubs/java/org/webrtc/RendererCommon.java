/* Stand-in for WebRTC's org.webrtc.RendererCommon (the native media engine can't load on the JVM):
 * the renderer scaling types and the renderer event callback. */
package org.webrtc;

public class RendererCommon {
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    /** Told when a renderer's frame size or rotation changes. */
    public interface RendererEvents {
        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    private RendererCommon() {
    }
}
