/*
 * Turns incoming messenger messages that belong to this conversation into received chat entries in
 * the fragment's chat list. It works on the UI thread because it changes the adapter's data and
 * scrolls the list view.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import me.surrogate.app.helpers.MessengerServiceListener
import me.surrogate.app.models.ChatMessage

import org.json.JSONObject

class VideoSurroMessengerListener constructor(private val fragment: VideoSurroFragment) : MessengerServiceListener{

    override fun onMessengerMessageReceived(desc: Any?) {
        fragment.activity?.runOnUiThread(Runnable {
            val jsonObject = desc as JSONObject

            // A message is kept when OTHER_USER_ID is its sender or its receiver; receiver is read
            // only when the sender does not match.
            if (jsonObject.getInt("sender") == fragment.OTHER_USER_ID || jsonObject.getInt("receiver") == fragment.OTHER_USER_ID) {
                val chatMessage = ChatMessage(
                    ChatMessage.TYPE_RECEIVED,
                    jsonObject.getString("message")
                )

                chatMessage.userImage = fragment.otherUser.path

                // With chat history shown, each message gets a visibility timer of 10.
                if (fragment.showChatHistory) {
                    // limit how long the message stays visible
                    chatMessage.timerOfVisibility = 10
                }

                fragment.chatMessagesList?.add(chatMessage)
                fragment.chatAdapter?.notifyDataSetChanged()
                // Scrolls to the last index, which is the entry just added.
                fragment.listViewChatContainer.smoothScrollToPosition(fragment.chatMessagesList.size - 1)
            }
        })
    }

}
