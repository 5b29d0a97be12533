/*
 * Mutable holder for a chat message's type string, text, optional image and a starting visibility
 * count of 5.
 */
package me.surrogate.app.models

class ChatMessage(
    var type: String,
    var content: String
) {

    companion object {
        /**
         * Nothing restricts type to these two values; any String is accepted.
         */
        val TYPE_RECEIVED: String = "received"
        val TYPE_SEND: String = "send"
    }

    var userImage:String? = null

    var timerOfVisibility: Int = 5 // timer for hide message


}
