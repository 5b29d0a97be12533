/*
 * Callback that takes an optional both-online response and a message string and ignores both.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import me.surrogate.app.api.models.BothAreOnlineResponse

object BothAreOnlineCallback : ((BothAreOnlineResponse?, String) -> Unit) {
    override fun invoke(response: BothAreOnlineResponse?, message: String) {}
}
