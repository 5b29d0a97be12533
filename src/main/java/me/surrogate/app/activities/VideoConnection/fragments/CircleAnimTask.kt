/*
 * Timer task run 300 ms into showConnectionSummaryBeforeClose that starts the circle image's
 * animated drawable on the UI thread, or does nothing once the fragment has no activity.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import android.graphics.drawable.Animatable
import android.widget.ImageView

import java.util.TimerTask

import me.surrogate.app.R

class CircleAnimTask(internal val fragment: VideoSurroFragment) : TimerTask() {
    override fun run() {
        fragment.activity?.runOnUiThread {
            val image = fragment.layoutConnectionSummaryBeforeClose.findViewById<ImageView>(R.id.circle)
            val animation = image.drawable as Animatable
            animation.start()
        }
    }
}
