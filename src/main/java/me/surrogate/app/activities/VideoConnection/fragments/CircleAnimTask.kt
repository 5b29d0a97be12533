package me.surrogate.app.activities.VideoConnection.fragments

import android.graphics.drawable.Animatable
import android.view.View
import android.widget.ImageView

import java.util.TimerTask

import me.surrogate.app.R

class CircleAnimTask(internal val fragment: VideoSurroFragment) : TimerTask() {
    override fun run() {
        // Timer thread; the view work is posted to the UI thread and skipped without an activity.
        fragment.activity?.runOnUiThread {
            val bImage = fragment.layoutConnectionSummaryBeforeClose.findViewById<View>(R.id.circle) as ImageView
            val bAnimationDrawable = bImage.drawable as Animatable
            bAnimationDrawable.start()
        }
    }
}
