/*
 * Timer task that moves the call screen from incoming to active. On the UI thread it hides the
 * accept button and shows both spacers. Then it asks for permissions, sets up the connection and
 * registers events, in that order.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import android.view.View

import java.util.TimerTask

internal class CallSetupTask(private val fragment: VideoSurroFragment): TimerTask() {
    override fun run() {
        // TimerTask runs on the timer's thread, so view changes are posted to the UI thread; if
        // the fragment has no activity, none of it runs.
        fragment.activity?.runOnUiThread {
            fragment.btnVideoConnectionAccept.visibility = View.GONE
            fragment.buttonSpacerLeft.visibility = View.VISIBLE
            fragment.buttonSpacerRight.visibility = View.VISIBLE


            fragment.askForMultiplePermissions()
            fragment.setupConnection()
            fragment.setupEvents()
        }

    }
}
