/*
 * Runnable that asks the fragment to show its connection summary before closing.
 */
package me.surrogate.app.activities.VideoConnection.fragments

class ShowSummaryBeforeCloseRunnable(private val fragment: VideoSurroFragment): Runnable {
    override fun run() {
        fragment.showConnectionSummaryBeforeClose()
    }
}
