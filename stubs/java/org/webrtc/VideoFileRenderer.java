/* Stand-in for WebRTC's org.webrtc.VideoFileRenderer (the native media engine can't load on the
 * JVM): a VideoSink that would record frames to a file. No frames exist here, so it writes
 * nothing; release() ends it. */
package org.webrtc;

public class VideoFileRenderer implements VideoSink {
    private final String outputFile;
    private final int outputFileWidth;
    private final int outputFileHeight;
    private boolean released;

    public VideoFileRenderer(String outputFile, int outputFileWidth, int outputFileHeight,
                             EglBase.Context sharedContext) {
        this.outputFile = outputFile;
        this.outputFileWidth = outputFileWidth;
        this.outputFileHeight = outputFileHeight;
    }

    public void release() {
        released = true;
    }
}
