/*
 * SDP results and frame-health callbacks are forwarded to the caller's fragment. Offers go out
 * over signaling, recall requests go to the fragment, and missing or resumed frames show or hide a
 * video error.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import me.surrogate.app.R
import me.surrogate.app.activities.VideoConnection.helpers.AppSdpObserver

import org.webrtc.SessionDescription

class VideoClientSdpObserver(private val fragment: VideoClientFragment) : AppSdpObserver() {

    /**
     * The caller's offer goes to the surrogate.
     */
    override fun onCreateSuccess(sdp: SessionDescription?) {
        super.onCreateSuccess(sdp)
        // Answers and other description types are not sent from here.
        if (sdp?.type == SessionDescription.Type.OFFER) {
            fragment.signalingService?.sendOffer(sdp)
        }
    }

    override fun doRecall() {
        super.doRecall()
        fragment.doRecall()
    }

    override fun missingFrames() {
        super.missingFrames()
        fragment.showVideoError(fragment.ctx.getString(R.string.missingClient))
    }

    override fun playingFrames() {
        super.playingFrames()
        fragment.hideVideoError()
    }
}
