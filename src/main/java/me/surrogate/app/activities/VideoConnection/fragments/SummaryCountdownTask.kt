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
            // -1 is a one-off state: after both runnables are queued the counter jumps to -10, so
            // this branch does not run twice in a row.
            owner.summary15secondsTimer == -1 -> {
                owner.activity?.runOnUiThread(SummaryCountdownRunnable1(this))
                owner.activity?.runOnUiThread(SummaryCountdownRunnable2(this))
                owner.summary15secondsTimer = -10
            }
            // The counter drops to -1 between the two runnables, so the next run takes the branch
            // above.
            owner.summary15secondsTimer == 0 -> {
                owner.activity?.runOnUiThread(SummaryCountdownRunnable3(this))
                owner.summary15secondsTimer--
                owner.activity?.runOnUiThread(SummaryCountdownRunnable4(this))
                owner.setup15secondsOfSummary()
            }
            else -> {
                owner.summary15secondsTimer--
                if (owner.summary15secondsTimer > 0) {
                    owner.activity?.runOnUiThread(SummaryCountdownRunnable5(this))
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
