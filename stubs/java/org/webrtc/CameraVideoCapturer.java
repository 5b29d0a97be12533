/* Stand-in for WebRTC's org.webrtc.CameraVideoCapturer (the native media engine can't load on the
 * JVM): a camera capturer over Camera2Enumerator's device names that opens no camera. startCapture
 * needs initialize first; switchCamera moves to the next device in enumeration order (wrapping) and
 * calls the handler's onCameraSwitchDone at once, on the caller's thread. */
package org.webrtc;

import android.content.Context;

public class CameraVideoCapturer implements VideoCapturer {
    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    /** Camera open/close events; the stand-in opens no camera, so it has none to report. */
    public interface CameraEventsHandler {
    }

    private final Camera2Enumerator enumerator;
    private final String[] deviceNames;
    private int current;
    private boolean initialized;
    private boolean capturing;
    private int width;
    private int height;
    private int framerate;

    CameraVideoCapturer(Camera2Enumerator enumerator, String deviceName) {
        this.enumerator = enumerator;
        this.deviceNames = enumerator.getDeviceNames();
        this.current = java.util.Arrays.asList(deviceNames).indexOf(deviceName);
    }

    @Override
    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context,
                                        CapturerObserver capturerObserver) {
        initialized = true;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (!initialized) {
            throw new IllegalStateException("startCapture called before initialize");
        }
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        capturing = true;
    }

    @Override
    public synchronized void stopCapture() {
        capturing = false;
    }

    @Override
    public synchronized void dispose() {
        capturing = false;
    }

    public void switchCamera(CameraSwitchHandler handler) {
        String now;
        synchronized (this) {
            current = (current + 1) % deviceNames.length;
            now = deviceNames[current];
        }
        if (handler != null) {
            handler.onCameraSwitchDone(enumerator.isFrontFacing(now));
        }
    }
}
