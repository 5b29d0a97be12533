/* Stand-in for WebRTC's org.webrtc.PeerConnectionFactory (the native media engine can't load on
 * the JVM): makes sources, tracks, streams and stand-in PeerConnections. As with the real engine,
 * initialize() must be called before a factory is built. */
package org.webrtc;

import android.content.Context;

/**
 * A factory whose products are plain Java objects. initialize() only sets a flag. The options,
 * codec factories and constraints passed in are stored or ignored and never applied. The real
 * factory instead loads the native engine and configures it from them.
 */
public class PeerConnectionFactory {
    private static volatile boolean initialized;

    public static class InitializationOptions {
        private final Context context;
        private final boolean enableInternalTracer;
        private final String fieldTrials;

        private InitializationOptions(Context context, boolean enableInternalTracer, String fieldTrials) {
            this.context = context;
            this.enableInternalTracer = enableInternalTracer;
            this.fieldTrials = fieldTrials;
        }

        public static Builder builder(Context context) {
            return new Builder(context);
        }

        public static class Builder {
            private final Context context;
            private boolean enableInternalTracer;
            private String fieldTrials = "";

            private Builder(Context context) {
                this.context = context;
            }

            public Builder setEnableInternalTracer(boolean enable) {
                this.enableInternalTracer = enable;
                return this;
            }

            public Builder setFieldTrials(String fieldTrials) {
                this.fieldTrials = fieldTrials;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(context, enableInternalTracer, fieldTrials);
            }
        }
    }

    public static class Options {
        public boolean disableEncryption;
        public boolean disableNetworkMonitor;
    }

    public static class Builder {
        private DefaultVideoDecoderFactory decoderFactory;
        private DefaultVideoEncoderFactory encoderFactory;
        private Options options;

        private Builder() {
        }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) {
            this.decoderFactory = factory;
            return this;
        }

        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) {
            this.encoderFactory = factory;
            return this;
        }

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a factory");
            }
            return new PeerConnectionFactory();
        }
    }

    private PeerConnectionFactory() {
    }

    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Nothing native to free here. */
    public void dispose() {
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        // The source argument is ignored, so the track is not linked to it, unlike the real
        // factory, whose track draws its frames from that source.
        return new VideoTrack(id);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    /** Returns null without an observer, as the real factory returns null when it can't build one. */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return observer == null ? null : new PeerConnection(rtcConfig, observer);
    }
}
