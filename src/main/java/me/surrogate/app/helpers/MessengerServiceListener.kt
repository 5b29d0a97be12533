/*
 * One callback through which a messenger service hands over untyped messages.
 */
package me.surrogate.app.helpers

interface MessengerServiceListener {
    fun onMessengerMessageReceived(desc: Any?)
}
