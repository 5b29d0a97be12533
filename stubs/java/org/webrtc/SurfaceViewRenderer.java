/* Stand-in for WebRTC's org.webrtc.SurfaceViewRenderer (the native media engine can't load on the
 * JVM): a plain android.view.SurfaceView, so layouts can hold it, that is also a VideoSink. It draws
 * nothing; its settings are kept as state, and onFrameResolutionChanged is passed on to the
 * RendererEvents given to init. */
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private EglBase.Context eglContext;
    private RendererCommon.RendererEvents events;
    private boolean mirror;
    private boolean hardwareScaler;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.eglContext = sharedContext;
        this.events = rendererEvents;
    }

    public void release() {
        eglContext = null;
        events = null;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setEnableHardwareScaler(boolean enabled) {
        this.hardwareScaler = enabled;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    /** No frame is ever shown, so there is nothing to clear. */
    public void clearImage() {
    }

    public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
        frameWidth = videoWidth;
        frameHeight = videoHeight;
        frameRotation = rotation;
        RendererCommon.RendererEvents listener = events;
        if (listener != null) {
            listener.onFrameResolutionChanged(videoWidth, videoHeight, rotation);
        }
    }
}
