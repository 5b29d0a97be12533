/*
 * Extends AppSdpObserver so its connection-health hooks update the fragment, and each override
 * first calls the base method. A recall runs login again. Missing-frame pings increase a counter,
 * and the no-stats case sets a flag. Playing frames reset the counter, stop vibration and hide the
 * video-error overlay. Created session descriptions go to the signaling service as an answer or an
 * offer, according to their type.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import android.view.View

import me.surrogate.app.activities.VideoConnection.helpers.AppSdpObserver

import org.webrtc.SessionDescription

internal class VideoSurroSdpObserver(private val fragment: VideoSurroFragment): AppSdpObserver() {

    override fun doRecall() {
        super.doRecall()
        fragment.doLogin()
    }

    override fun missingFrames() {
        super.missingFrames()

    }

    override fun missingDataFromOtherUserWhenNoStatsOfVideoConnection() {
        super.missingDataFromOtherUserWhenNoStatsOfVideoConnection()
        fragment.ifMissingDataFromOtherUserWhenNoStatsOfVideoConnection = true
    }

    override fun playingFrames() {
        super.playingFrames()
        // Reset here so the counter holds only the pings since frames last played.
        fragment.missingUserPingCounter = 0
        fragment.vibrator?.cancel()

        fragment.activity?.runOnUiThread {
            when {
                fragment.layoutOverlayVideoError.visibility == View.VISIBLE -> {
                    // Hidden only if it is showing; the check and the change both run on the UI
                    // thread.
                    fragment.layoutOverlayVideoError.visibility = View.GONE
                }
            }
        }
    }

    override fun missingFramePing() {
        super.missingFramePing()
        fragment.missingUserPingCounter++
    }

    override fun sendVideoRestartWhenNoFramesReceived() {
        super.sendVideoRestartWhenNoFramesReceived()
    }

    override fun onSetSuccess() {
        super.onSetSuccess()

    }

    override fun onCreateSuccess(sdp: SessionDescription?) {
        super.onCreateSuccess(sdp)
        // Descriptions of any other type, such as PRANSWER, are not sent.
        when ((sdp as SessionDescription).type) {
            SessionDescription.Type.ANSWER -> fragment.signalingService?.sendAnswer(sdp)
            SessionDescription.Type.OFFER -> fragment.signalingService?.sendOffer(sdp)
        }
    }

}
