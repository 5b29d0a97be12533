/*
 * Runnable that sets the connection summary's timer label to the fixed text "0s".
 */
package me.surrogate.app.activities.VideoConnection.fragments

import android.widget.TextView

import me.surrogate.app.R

class ZeroSummaryTimerText(private val fragment: VideoSurroFragment): Runnable {
    override fun run() {
        fragment.layoutConnectionSummarySurro.findViewById<TextView>(R.id.txtViewSummaryTimer).text = "0s"
    }
}
