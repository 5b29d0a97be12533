/*
 * Lets an SDP observer override only the callbacks it uses; every member here has an empty body,
 * so anything not overridden is ignored.
 */
package me.surrogate.app.activities.VideoConnection.helpers

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * SdpObserver with empty bodies, plus the media-flow events RTCClient.getStats reports.
 */
open class AppSdpObserver : SdpObserver {
    override fun onSetFailure(p0: String?) {}
    override fun onSetSuccess() {}
    override fun onCreateSuccess(sdp: SessionDescription?) {}
    override fun onCreateFailure(p0: String?) {}

    /**
     * These hooks are not part of SdpObserver; a subclass overrides them to react when media stops
     * or resumes.
     */
    open fun doRecall() {}
    open fun missingFrames() {}
    open fun missingDataFromOtherUserWhenNoStatsOfVideoConnection() {}
    open fun playingFrames() {}
    open fun missingFramePing() {}
    open fun sendVideoRestartWhenNoFramesReceived() {}
}
