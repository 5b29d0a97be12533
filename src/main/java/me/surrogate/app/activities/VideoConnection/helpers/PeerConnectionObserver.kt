/*
 * Gives a WebRTC peer-connection observer eleven no-op callbacks. Nothing here touches the
 * connection, so an event a subclass does not override, such as an ICE state change, is dropped
 * without effect.
 */
package me.surrogate.app.activities.VideoConnection.helpers

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver

/**
 * PeerConnection.Observer with empty bodies, for observers that override only what they need.
 */
open class PeerConnectionObserver : PeerConnection.Observer {
    /**
     * Locally gathered candidates go nowhere unless a subclass overrides this and passes them on.
     */
    override fun onIceCandidate(iceCandidate: IceCandidate?) {}
    /**
     * Remote media arrives through this or onAddStream, and both are ignored unless overridden.
     */
    override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {}
    override fun onAddStream(stream: MediaStream?) {}
    override fun onDataChannel(dataChannel: DataChannel?) {}
    override fun onIceConnectionReceivingChange(receiving: Boolean) {}
    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {}
    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {}
    override fun onSignalingChange(signalingState: PeerConnection.SignalingState?) {}
    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
    override fun onRemoveStream(stream: MediaStream?) {}
    override fun onRenegotiationNeeded() {}
}
