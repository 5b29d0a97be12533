/*
 * Runs one tick of the summary countdown held in owner.summary15secondsTimer and updates the
 * summary timer text on the UI thread. It calls owner.setup15secondsOfSummary() after every tick
 * except the one at -1, which shows the summary-before-close view and parks the counter at -10.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import android.widget.TextView
import java.util.TimerTask
import me.surrogate.app.R

/**
 * TimerTask for summary countdown.
 */
class SummaryCountdownTask(private val owner: VideoSurroFragment) : TimerTask() {
    override fun run() {
        when {
            owner.summary15secondsTimer == -1 -> {
                owner.activity?.runOnUiThread(ZeroSummaryTimerText(owner))
                owner.activity?.runOnUiThread(ShowSummaryBeforeCloseRunnable(owner))
                owner.summary15secondsTimer = -10
            }
            // At 0 the counter steps to -1, so the next tick takes the first branch.
            owner.summary15secondsTimer == 0 -> {
                owner.activity?.runOnUiThread(ZeroSummaryTimerText(owner))
                owner.summary15secondsTimer--
                owner.activity?.runOnUiThread(ZeroSummaryTimerText(owner))
                owner.setup15secondsOfSummary()
            }
            else -> {
                // For example, 2 becomes 1 and the seconds text is shown; 1 becomes 0 and "0s" is
                // written, so the next tick takes the 0 branch.
                owner.summary15secondsTimer--
                if (owner.summary15secondsTimer > 0) {
                    owner.activity?.runOnUiThread(SummarySecondsTextRunnable(owner))
                } else {
                    owner.activity?.runOnUiThread {
                        owner.layoutConnectionSummarySurro
                            .findViewById<TextView>(R.id.txtViewSummaryTimer).text = "0s"
                    }
                }
                owner.setup15secondsOfSummary()
            }
        }
    }
}
