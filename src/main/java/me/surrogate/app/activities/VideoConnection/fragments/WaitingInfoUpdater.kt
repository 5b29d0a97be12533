/*
 * Fills the waiting screen with the other user's nick and circular avatar. The nick and avatar
 * each fade in over 300 ms.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import android.animation.ObjectAnimator
import android.net.Uri
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import me.surrogate.app.R
import me.surrogate.app.helpers.CircleTransform

internal class WaitingInfoUpdater(private val fragment: IncomingConnectionFragment) : Runnable {

    override fun run() {

        //USER nick
        fragment.txtWaitingUsername.setText(fragment.otherUser?.nick)
        val animationUser = ObjectAnimator.ofFloat(fragment.txtWaitingUsername, "alpha", 0f, 1f)
        animationUser.duration = 300
        animationUser.start()

        //user avatar
        Picasso.get().load(Uri.parse(fragment.otherUser?.path))
            .placeholder(R.drawable.ic_logo_eye).transform(
                CircleTransform()
            ).into(fragment.imageWaitingAvatar, object : Callback {
                // The avatar fades in only after the image loads. On error nothing happens, so the
                // view keeps whatever alpha it already had.
                override fun onSuccess() {
                    fragment.imageWaitingAvatar.animate().setDuration(300).alpha(1f).start()
                }

                override fun onError(e: java.lang.Exception?) {}
            })
    }
}
