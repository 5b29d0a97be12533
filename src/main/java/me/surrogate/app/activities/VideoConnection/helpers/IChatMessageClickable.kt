/*
 * One no-argument callback for implementers to react to a chat message click.
 */
package me.surrogate.app.activities.VideoConnection.helpers

interface IChatMessageClickable {
    fun onChatMessageClickable()
}
