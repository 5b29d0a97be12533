/*
 * Sets the fragment's local_view to aspect-fit scaling and starts local capture into it through
 * rtcClient. initSurfaceView runs before startLocalVideoCapture, and both are skipped if rtcClient
 * is null.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import org.webrtc.RendererCommon

class LocalViewSetup(private val fragment: VideoSurroFragment) : Runnable {
    override fun run() {
        fragment.local_view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        fragment.local_view.requestLayout()
        // On every layout change, reports the root layout's width and height as the frame
        // resolution with a rotation of 90, then lays the view out again.
        fragment.local_view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            fragment.local_view.onFrameResolutionChanged(
                fragment.video_surro_root_layout.width,
                fragment.video_surro_root_layout.height,
                90
            )
            fragment.local_view.requestLayout()
        }
        fragment.rtcClient?.initSurfaceView(fragment.local_view)
        fragment.rtcClient?.startLocalVideoCapture(fragment.local_view, "surro")
    }
}
