/* Stand-in for WebRTC's org.webrtc.DefaultVideoEncoderFactory (the native media engine can't load
 * on the JVM): a handle passed to PeerConnectionFactory.Builder; encodes nothing. */
package org.webrtc;

public class DefaultVideoEncoderFactory {
    private final EglBase.Context sharedContext;
    private final boolean enableIntelVp8Encoder;
    private final boolean enableH264HighProfile;

    public DefaultVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder,
                                      boolean enableH264HighProfile) {
        this.sharedContext = sharedContext;
        this.enableIntelVp8Encoder = enableIntelVp8Encoder;
        this.enableH264HighProfile = enableH264HighProfile;
    }
}
