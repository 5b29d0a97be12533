/* Stand-in for WebRTC's org.webrtc.Camera2Enumerator (the native media engine can't load on the
 * JVM): reports two cameras, "back" then "front" (facing is read from the name), and creates
 * CameraVideoCapturers for them. */
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator {
    private static final String BACK = "back";
    private static final String FRONT = "front";

    public Camera2Enumerator(Context context) {
    }

    public String[] getDeviceNames() {
        return new String[] {BACK, FRONT};
    }

    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    public boolean isBackFacing(String deviceName) {
        return BACK.equals(deviceName);
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        if (!isFrontFacing(deviceName) && !isBackFacing(deviceName)) {
            throw new IllegalArgumentException("No camera named " + deviceName);
        }
        return new CameraVideoCapturer(this, deviceName);
    }
}
