/*
 * Socket emitter listener that ignores every event and all its arguments.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import io.socket.emitter.Emitter

internal object EmptyEmitterListener : Emitter.Listener {
    override fun call(vararg args: Any) {
        // Do nothing
    }
}
