/* Stand-in for WebRTC's org.webrtc.EglBase (the native media engine can't load on the JVM): the
 * shared GL context handle handed to renderers and codec factories; there is no GL here. */
package org.webrtc;

public class EglBase {
    /** Opaque context handle. */
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    /** Nothing to release without GL. */
    public void release() {
    }
}
