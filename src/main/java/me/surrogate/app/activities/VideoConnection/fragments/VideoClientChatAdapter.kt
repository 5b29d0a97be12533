/*
 * Binds each ChatMessage to a plain platform list row: white text aligned by the message type, an
 * alpha driven by timerOfVisibility, and a tap handler. VideoClientFragment owns the list, adds
 * messages and calls notifyDataSetChanged. Its chat timer does the same once a second, so every
 * visible row is bound again each tick.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import me.surrogate.app.activities.VideoConnection.helpers.IChatMessageClickable
import me.surrogate.app.models.ChatMessage

/**
 * The call's chat: sent messages on the right, received on the left; a message whose visibility
 * timer ran out fades away. A tap goes to the activity's IChatMessageClickable.
 */
class VideoClientChatAdapter(private val context: Context, private val messages: ArrayList<ChatMessage>) : BaseAdapter() {

    override fun getCount(): Int = messages.size

    override fun getItem(position: Int): Any = messages[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false)
        val chatMessage = messages[position]

        val text = view.findViewById<TextView>(android.R.id.text1)
        text.text = chatMessage.content
        text.setTextColor(Color.WHITE)
        // Any type other than TYPE_SEND, including received messages, aligns to the start.
        text.gravity = if (chatMessage.type == ChatMessage.TYPE_SEND) Gravity.END else Gravity.START

        val alpha = if (chatMessage.timerOfVisibility > 0) 1f else 0f
        // Cancelling first stops a fade left over from this recycled row's previous message. A new
        // fade starts only when the alpha differs, so the rebind each second does not restart a
        // running fade.
        view.animate().cancel()
        if (view.alpha != alpha) {
            view.animate().setDuration(300).alpha(alpha).start()
        }

        view.setOnClickListener {
            if (context is IChatMessageClickable) {
                context.onChatMessageClickable()
            }
        }
        return view
    }
}
