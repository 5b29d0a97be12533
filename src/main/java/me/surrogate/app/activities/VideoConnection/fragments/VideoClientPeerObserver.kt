/*
 * Peer-connection callbacks write straight into the caller's fragment. Local candidates go out
 * through signalingService. An incoming audio track sets the audio manager, and any track allows
 * picture-in-picture. A new stream connects its video to remote_view on the UI thread and sets
 * isConnected.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import android.media.AudioManager
import android.view.View

import me.surrogate.app.activities.VideoConnection.helpers.PeerConnectionObserver

import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.RtpReceiver

/**
 * Relays the caller's ICE candidates and shows the surrogate's video when its stream arrives.
 */
class VideoClientPeerObserver(private val fragment: VideoClientFragment) : PeerConnectionObserver() {

    override fun onIceCandidate(iceCandidate: IceCandidate?) {
        super.onIceCandidate(iceCandidate)
        // When signalingService is null, the candidate is dropped.
        fragment.signalingService?.sendIceCandidate(iceCandidate)
    }

    override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
        super.onAddTrack(receiver, streams)
        // the surrogate is heard on the speaker
        if (receiver?.track()?.kind() == "audio") {
            fragment.audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            fragment.audioManager.isSpeakerphoneOn = true
            fragment.audioManager.isMicrophoneMute = false
        }
        // This is set for every added track, audio or video.
        fragment.canOpenPiPMode = true
    }

    override fun onAddStream(stream: MediaStream?) {
        super.onAddStream(stream)
        // The view changes run on the UI thread. If the fragment has no activity, nothing happens.
        fragment.activity?.runOnUiThread {
            // Only the first video track is shown. A null stream, or one with no video, still
            // marks the call connected and hides the waiting overlay.
            stream?.videoTracks?.firstOrNull()?.addSink(fragment.remote_view)
            fragment.isConnected = true
            fragment.layoutOverlayVideoWaiting.visibility = View.GONE
            fragment.setStatusBarStyle(fragment.requireActivity().window, "lightcontent")
        }
    }
}
