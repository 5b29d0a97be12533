/*
 * Timer task that marks the incoming connection as no longer shown. It then sends the same "close"
 * broadcast on the UI thread, so the activity dismisses the screen.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import android.content.Intent
import java.util.TimerTask
import me.surrogate.app.MainActivity

internal class IfCanceledDisconnectionTask(private val fragment: IncomingConnectionFragment) : TimerTask() {
        override fun run() {
            // This is cleared on the timer thread before posting, so it is reset even when no
            // activity is left to close.
            MainActivity.showingIncomingConnection = false

            //ask the activity to close the incoming connection screen
            fragment.activity?.runOnUiThread(object : Runnable {
                override fun run() {
                    val intent = Intent("incoming_connection")
                    intent.putExtra("action_type", "close")
                    fragment.activity?.sendBroadcast(intent)
                }
            })
        }
    }
