/*
 * Hides the fragment's free-timer layout when the task fires. TimerTask.run executes on a Timer
 * thread, so the slide-right animation and the GONE visibility are posted to the activity's UI
 * thread.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import android.view.View
import android.view.animation.AnimationUtils
import java.util.TimerTask
import me.surrogate.app.R

/**
 * TimerTask that slides out and hides the free timer layout.
 */
class FreeTimerExpiredTask(private val freeTimer: FreeTimerTask) : TimerTask() {
    override fun run() {
        // If the fragment is detached, activity is null and nothing is hidden.
        freeTimer.fragment.activity?.runOnUiThread {
            freeTimer.fragment.layoutFreeTimer
                .startAnimation(
                    AnimationUtils.loadAnimation(
                        freeTimer.fragment.layoutFreeTimer.context, R.anim.slide_right
                    )
                )
            freeTimer.fragment.layoutFreeTimer.visibility = View.GONE
        }
    }
}
