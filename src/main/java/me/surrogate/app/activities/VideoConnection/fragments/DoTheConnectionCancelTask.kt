/*
 * Timer task that posts to the UI thread a request for the activity to close the incoming
 * connection screen. The request is an "incoming_connection" broadcast with action_type "close",
 * and nothing is sent once the fragment has no activity.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import android.content.Intent
import java.util.TimerTask

internal class DoTheConnectionCancelTask(private val fragment: IncomingConnectionFragment) : TimerTask() {
        override fun run() {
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
