/*
 * Chat messages from the messenger service that involve the call's other user are turned into
 * received chat entries on the caller's fragment. Each event is handled on the UI thread.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import me.surrogate.app.helpers.MessengerServiceListener
import me.surrogate.app.models.ChatMessage

import org.json.JSONObject

class VideoClientMessengerListener constructor(private val fragment: VideoClientFragment) : MessengerServiceListener {

    override fun onMessengerMessageReceived(desc: Any?) {
        fragment.activity?.runOnUiThread {
            // A null or non-JSON payload throws here. A fragment with no activity drops the
            // message.
            val jsonObject = desc as JSONObject

            // Only messages of this call's other user are shown.
            if (jsonObject.getInt("sender") == fragment.OTHER_USER_ID || jsonObject.getInt("receiver") == fragment.OTHER_USER_ID) {
                val chatMessage = ChatMessage(ChatMessage.TYPE_RECEIVED, jsonObject.getString("message"))
                // When otherUser is null, the message has no image.
                chatMessage.userImage = fragment.otherUser?.path
                fragment.addChatMessage(chatMessage)
            }
        }
    }
}
