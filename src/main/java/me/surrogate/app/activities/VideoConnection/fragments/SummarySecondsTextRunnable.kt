/*
 * Runnable that writes summary15secondsTimer with an "s" suffix into the summary timer label, so
 * 12 shows as "12s".
 */
package me.surrogate.app.activities.VideoConnection.fragments

import android.widget.TextView

import me.surrogate.app.R

class SummarySecondsTextRunnable(private val fragment:VideoSurroFragment): Runnable {
    override fun run() {
        fragment.layoutConnectionSummarySurro.findViewById<TextView>(R.id.txtViewSummaryTimer).text = "${fragment.summary15secondsTimer}s"
    }
}
