/* Stand-in for WebRTC's org.webrtc.DefaultVideoDecoderFactory (the native media engine can't load
 * on the JVM): a handle passed to PeerConnectionFactory.Builder; decodes nothing. */
package org.webrtc;

public class DefaultVideoDecoderFactory {
    private final EglBase.Context sharedContext;

    public DefaultVideoDecoderFactory(EglBase.Context sharedContext) {
        this.sharedContext = sharedContext;
    }
}
