/* Stand-in for WebRTC's org.webrtc.SdpObserver (the native media engine can't load on the JVM):
 * the callback a PeerConnection answers createOffer/createAnswer and setLocal/RemoteDescription on. */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
