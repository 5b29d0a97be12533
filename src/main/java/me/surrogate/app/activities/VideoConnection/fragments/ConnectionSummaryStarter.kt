/*
 * Polls the latest history transaction every 15 seconds until it reports an ended connection that
 * carries a transaction, then shows the connection summary. run() stores the polling runnable and
 * a new Handler on the fragment, then posts the runnable immediately. Each retry re-posts that
 * stored runnable through the stored handler. A null response, a null connection or any status
 * other than "ended" also leads to a retry.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import android.os.Handler

import me.surrogate.app.api.ApiClient

class ConnectionSummaryStarter(private val fragment: VideoSurroFragment) : Runnable {
    override fun run() {
        // Kept in a fragment field rather than a local, because every retry below re-posts it by
        // reading that field.
        fragment.runnableConnectionSummaryListener = Runnable {
            ApiClient(fragment.ctx).getLatestHistoryTransaction { res, _ ->
                if (res != null) {
                    if (res.connection != null) {
                        if (res.connection?.status == "ended") {
                            // Ended without a transaction (sent as null) yet: checked again in 15 s.
                            if (res.transaction == null) {
                                fragment.handlerConnectionSummaryListener?.postDelayed(
                                    fragment.runnableConnectionSummaryListener, 15000
                                )
                                return@getLatestHistoryTransaction
                            }
                            // With no activity attached, the popup, overlay and summary steps are
                            // skipped, but endVideoConnectionEvents() below still runs.
                            if (fragment.activity != null) {
                                fragment.activity!!.runOnUiThread {
                                    if (fragment.isOpenedEndConfirmationPopup) {
                                        fragment.isOpenedEndConfirmationPopup = false
                                        fragment.popupWindow?.dismiss()
                                    }
                                    // Translating by minus the full width slides the overlay left
                                    // out of view; for example, a width of 1080 gives translationX
                                    // -1080.
                                    fragment.layoutOverlayVideoWaiting.animate()
                                        .setDuration(300)
                                        .translationX(-1.0f * fragment.layoutOverlayVideoWaiting.width)
                                        .start()
                                    fragment.showConnectionSummary()
                                }
                            }
                            fragment.endVideoConnectionEvents()
                        } else {
                            fragment.handlerConnectionSummaryListener?.postDelayed(
                                fragment.runnableConnectionSummaryListener, 15000
                            )
                        }
                    } else {
                        fragment.handlerConnectionSummaryListener?.postDelayed(
                            fragment.runnableConnectionSummaryListener, 15000
                        )
                    }
                } else {
                    fragment.handlerConnectionSummaryListener?.postDelayed(
                        fragment.runnableConnectionSummaryListener, 15000
                    )
                }
            }
        }
        // Handler() binds to the calling thread's Looper, so run() must be called on a thread that
        // has one; the first poll and every re-post run on that thread.
        fragment.handlerConnectionSummaryListener = Handler()
        fragment.handlerConnectionSummaryListener?.post(fragment.runnableConnectionSummaryListener)
    }
}
