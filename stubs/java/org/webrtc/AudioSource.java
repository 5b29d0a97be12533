/* Stand-in for WebRTC's org.webrtc.AudioSource (the native media engine can't load on the JVM):
 * the microphone source an AudioTrack is made from; captures nothing. */
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }
}
