package me.surrogate.app.activities.VideoConnection.fragments

import android.util.Log

import io.socket.emitter.Emitter

// handle recording states
object RecordingAcceptListener : Emitter.Listener {
    /**
     * Only logs the accepted recording state; it changes nothing in the fragment.
     */
    override fun call(vararg args: Any?) {
        Log.e("_rec_state_accept", "2")
    }
}
