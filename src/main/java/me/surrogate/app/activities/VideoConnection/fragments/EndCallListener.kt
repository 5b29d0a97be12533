package me.surrogate.app.activities.VideoConnection.fragments

import io.socket.emitter.Emitter

class EndCallListener constructor(private val fragment: VideoSurroFragment): Emitter.Listener{
    override fun call(vararg args: Any?) {

        // the call has ended: close the confirmation popup, slide the waiting overlay away
        // and show the connection summary

        // The UI block is posted to the UI thread and is skipped entirely if the fragment is
        // detached.
        fragment.activity?.runOnUiThread(Runnable {
            if (fragment.isOpenedEndConfirmationPopup) {
                fragment.isOpenedEndConfirmationPopup = false

                if (fragment.popupWindow != null) fragment.popupWindow?.dismiss();
            }


            // Moves the overlay left by its own width over 300 ms, placing it fully off screen.
            fragment.layoutOverlayVideoWaiting.animate().setDuration(300)
                .translationX(-1f * fragment.layoutOverlayVideoWaiting.width).start()

            fragment.showConnectionSummary()
        })

        // Runs at once on the calling thread, whether or not the posted UI block has run yet.
        fragment.endVideoConnectionEvents();

    }
}
