package me.surrogate.app.activities.VideoConnection.fragments

import io.socket.emitter.Emitter

/**
 * Socket listener that accepts any event and does nothing with it.
 */
object NoOpSocketListener : Emitter.Listener {
    override fun call(vararg args: Any?) {}
}
