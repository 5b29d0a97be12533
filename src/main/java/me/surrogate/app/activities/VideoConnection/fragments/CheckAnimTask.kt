/*
 * Timer task run 800 ms into showConnectionSummaryBeforeClose: on the UI thread it fades the check
 * image in over 10 ms and starts its animated drawable, or does nothing once detached.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import android.graphics.drawable.Animatable
import android.widget.ImageView

import java.util.TimerTask

import me.surrogate.app.R

class CheckAnimTask(internal val fragment: VideoSurroFragment) : TimerTask() {
    override fun run() {
        fragment.activity?.runOnUiThread {
            val image = fragment.layoutConnectionSummaryBeforeClose.findViewById<ImageView>(R.id.check)
            image.animate().alpha(1f).setDuration(10).start()
            val animation = image.drawable as Animatable
            animation.start()
        }
    }
}
