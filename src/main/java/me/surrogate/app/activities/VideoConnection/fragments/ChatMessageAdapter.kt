/*
 * Binds each ChatMessage to a recycled or newly inflated row: the text, a circular avatar that
 * Picasso loads or the logo when the message has no image, an alpha animation driven by
 * timerOfVisibility, and a tap handler. The caller owns the message list. It changes the list and
 * calls notifyDataSetChanged, after which the visible rows are bound again.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso

import me.surrogate.app.R
import me.surrogate.app.activities.VideoConnection.helpers.IChatMessageClickable
import me.surrogate.app.helpers.CircleTransform
import me.surrogate.app.models.ChatMessage

/**
 * Chat list of a call screen. A message is shown while its timerOfVisibility is above 0 and fades
 * out when it reaches 0; a tap goes to the host activity's IChatMessageClickable.
 */
class ChatMessageAdapter(private val context: Context, private val messages: ArrayList<ChatMessage>) : BaseAdapter() {
    override fun getCount(): Int = messages.size

    override fun getItem(position: Int): Any = messages[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row keeps its old image, alpha and listener. All three are set again below,
        // so the previous message's avatar never stays, because the logo is also set in the else
        // branch.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_chat_message, parent, false)
        val message = messages[position]

        view.findViewById<TextView>(R.id.txtChatMessageContent).text = message.content
        val avatar = view.findViewById<ImageView>(R.id.imgChatMessageAvatar)
        if (!message.userImage.isNullOrEmpty()) {
            Picasso.get().load(Uri.parse(message.userImage)).placeholder(R.drawable.ic_logo_eye)
                .transform(CircleTransform()).into(avatar)
        } else {
            avatar.setImageResource(R.drawable.ic_logo_eye)
        }

        // The animation starts from the row's current alpha and runs on every bind. A visible row
        // stays at 1, and a row whose timer reached 0 fades over 300 ms.
        view.animate().setDuration(300).alpha(if (message.timerOfVisibility > 0) 1f else 0f).start()
        view.setOnClickListener {
            (context as? IChatMessageClickable)?.onChatMessageClickable()
        }
        return view
    }
}
