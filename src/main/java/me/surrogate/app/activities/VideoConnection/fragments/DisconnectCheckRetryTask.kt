/*
 * Timer task that reruns the fragment's disconnection check once when it fires.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import java.util.TimerTask

class DisconnectCheckRetryTask(private val owner: DisconnectCheckHandler): TimerTask() {
    override fun run() {
        owner.fragment.checkDisconnection()
    }
}
