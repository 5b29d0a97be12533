/*
 * Turns peer-connection callbacks into the fragment's call behaviour. ICE candidates are passed on
 * to signaling and to rtcClient. A new remote track arms ping-pong after 3 s, routes audio output
 * and allows picture-in-picture. A new remote stream starts the 60-second free timer once, slides
 * the waiting overlay away, and 300 ms later reveals the call controls. The remaining callbacks
 * only delegate to the superclass. The code shares only flags and views held on the fragment.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import android.content.pm.PackageManager
import android.media.AudioManager
import android.view.View

import java.util.Timer
import java.util.TimerTask

import me.surrogate.app.activities.VideoConnection.helpers.PeerConnectionObserver

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver

class VideoSurroPeerObserver (private val fragment: VideoSurroFragment) : PeerConnectionObserver() {
    /**
     * Each gathered candidate goes both to signalingService.sendIceCandidate and to
     * rtcClient.addIceCandidate; either step is skipped while its field is null.
     */
    override fun onIceCandidate(iceCandidate: IceCandidate?) {
        super.onIceCandidate(iceCandidate)
        if (fragment.signalingService != null) {
            fragment.signalingService!!.sendIceCandidate(iceCandidate)
        }
        if (fragment.rtcClient != null) {
            fragment.rtcClient!!.addIceCandidate(iceCandidate)
        }
    }

    override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
        super.onAddTrack(receiver, streams)
        // A separate Timer sets the flag after 3000 ms. onAddTrack and onAddStream can each
        // schedule one before the first fires, so the flag may be set more than once.
        if (!fragment.canStartSendingPingPong) {
            Timer().schedule(object: TimerTask() {
                override fun run() {
                    fragment.canStartSendingPingPong = true
                }

            }, 3000)
        }

        // route the remote audio to the bluetooth headset, wired headset or speaker
        if (receiver?.track()?.kind() == "audio") {
            // For a Bluetooth headset, SCO is stopped and the speaker and wired flags are cleared
            // before SCO is started again in normal mode.
            if (fragment.isBtHeadsetConnected) {
                fragment.audioManager.mode = AudioManager.MODE_NORMAL
                fragment.audioManager.stopBluetoothSco()
                fragment.audioManager.isBluetoothScoOn = false
                fragment.audioManager.isSpeakerphoneOn = false
                fragment.audioManager.isWiredHeadsetOn = false
                fragment.audioManager.startBluetoothSco()
            } else if (fragment.isHeadsetConnected) {
                fragment.audioManager.isSpeakerphoneOn = false
            } else {
                // With no headset, audio goes to the speaker in communication mode with the
                // microphone unmuted.
                fragment.audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                fragment.audioManager.isSpeakerphoneOn = true
                fragment.audioManager.isMicrophoneMute = false
            }
        }
        // Set for every added track, whether audio or not.
        fragment.canOpenPiPMode = true
    }

    override fun onAddStream(stream: MediaStream?) {
        super.onAddStream(stream)

        // init the timer for 60 seconds
        if (!fragment.isTimer60secondsFreeStarted) {
            fragment.isTimer60secondsFreeStarted = true
            fragment.setupTimer60secondsFree()
        }


        if (fragment.activity != null) {
            fragment.activity!!.runOnUiThread{
                fragment.layoutOverlayVideoWaiting.animate()
                    .setDuration(300)
                    .translationX(-1.0f * fragment.layoutOverlayVideoWaiting.width)
                    .start()
                // The elvis throw turns a missing activity or window into a NullPointerException
                // instead of a skipped call; the activity is checked only before runOnUiThread.
                fragment.setStatusBarStyle(fragment.activity?.window ?: throw NullPointerException(), "lightcontent")
            }
        }

        // The 300 ms delay equals the slide duration above, so the overlay is hidden only after it
        // has had time to leave the screen.
        Timer().schedule(object: TimerTask() {
            override fun run() {
                if (fragment.activity != null) {
                    fragment.activity!!.runOnUiThread {
                        fragment.layoutOverlayVideoWaiting.visibility = View.GONE
                        fragment.layoutBottomMessenger.visibility = View.VISIBLE
                        fragment.layoutBottomMessenger.animate()
                            .setDuration(200)
                            .alpha(1.0f)
                            .start()
                        fragment.frameLayoutEnergySaver.visibility = View.VISIBLE
                        fragment.frameLayoutEnergySaver.animate()
                            .setDuration(200)
                            .alpha(1.0f)
                            .start()

                        // The picture-in-picture button is revealed only when the device reports
                        // the FEATURE_PICTURE_IN_PICTURE system feature.
                        val hasPiP = fragment.activity?.packageManager?.hasSystemFeature(
                            PackageManager.FEATURE_PICTURE_IN_PICTURE) ?: throw NullPointerException()
                        if (hasPiP) {
                            fragment.frameLayoutPictureInPicture.visibility = View.VISIBLE
                            fragment.frameLayoutPictureInPicture.animate()
                                .setDuration(200)
                                .alpha(1.0f)
                                .start()
                        }

                        // The 250 ms start delay makes the free timer fade in after the other
                        // controls; it finishes about 450 ms after this block starts.
                        fragment.layoutFreeTimer.animate()
                            .setDuration(200)
                            .setStartDelay(250)
                            .alpha(1.0f)
                            .start()
                    }
                }
            }
        }, 300)
        // Arms ping-pong here as well, in case onAddTrack has not already done so.
        if (!fragment.canStartSendingPingPong) {
            Timer().schedule(object: TimerTask() {
                override fun run() {
                    fragment.canStartSendingPingPong = true
                }

            }, 3000)
        }
    }

    override fun onDataChannel(dataChannel: DataChannel?) {
        super.onDataChannel(dataChannel)

    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {
        super.onIceConnectionReceivingChange(receiving)
    }

    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
        super.onIceConnectionChange(newState)
    }

    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {
        super.onIceGatheringChange(newState)

        if (newState?.toString() == "COMPLETE") {
        }
    }

    override fun onSignalingChange(signalingState: PeerConnection.SignalingState?) {
        super.onSignalingChange(signalingState)
    }

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {
        super.onIceCandidatesRemoved(candidates)
    }

    override fun onRemoveStream(stream: MediaStream?) {
        super.onRemoveStream(stream)
    }

    override fun onRenegotiationNeeded() {
        super.onRenegotiationNeeded()
    }
}
