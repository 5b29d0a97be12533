package me.surrogate.app.activities.VideoConnection.fragments

import java.util.TimerTask

/**
 * Runs on the Timer's background thread, not the UI thread.
 */
class SetupViewRetryTask(private val owner: SetupViewResponseHandler): TimerTask() {
    override fun run() {
        owner.fragment.setupViewDisconnectionChecker()
    }
}
