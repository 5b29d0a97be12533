/*
 * Fills the waiting screen once the remote user loads. It stores the user, then on the UI thread
 * sets both username labels, fades the waiting label in, and loads the user's avatar as a circle
 * into the waiting image. Only when that first load succeeds does it reveal the avatar and a
 * spinning ring. It then reuses the same image path for the avatars on the connection summary and
 * the video-error overlay. A null user changes nothing; a failed first load leaves everything
 * after the labels undone.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import android.animation.ObjectAnimator
import android.net.Uri
import android.view.animation.LinearInterpolator
import android.widget.ImageView

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import me.surrogate.app.R
import me.surrogate.app.api.models.User
import me.surrogate.app.helpers.CircleTransform

internal class OtherUserLoadedHandler (private val fragment:VideoSurroFragment): Function2<User?, String, Unit> {

    override fun invoke(user: User?, err: String) {
        when {
            user !== null -> {
                fragment.otherUser = user

                // Skipped if the fragment has no activity; the view changes below must run on the
                // UI thread.
                this.fragment.activity?.runOnUiThread {
                    fragment.txtWaitingUsername.text = fragment.otherUser?.nick
                    fragment.textViewTopUsername.text = fragment.otherUser?.nick

                    // Alpha goes from 0 to 1 over 300 ms, so the name fades in.
                    ObjectAnimator.ofFloat(fragment.txtWaitingUsername, "alpha", 0F, 1F)
                            .setDuration(300).start()

                    Picasso.get().load(Uri.parse(fragment.otherUser?.path)).placeholder(R.drawable.ic_logo_eye)
                            .transform(CircleTransform())
                            .into(fragment.imageWaitingAvatar, object : Callback {
                                override fun onSuccess() {
                                    fragment.imageWaitingAvatar.animate().setDuration(300).alpha(1f).start()
                                    fragment.imageVideoConnectionSpinnerForUser.animate().setDuration(300).alpha(1f).start()
                                    // One full 0–360 degree turn every 1000 ms, repeated without
                                    // end at constant speed thanks to the linear interpolator.
                                    val connectionSpinner = ObjectAnimator.ofFloat(fragment.imageVideoConnectionSpinnerForUser,
                                            "rotation", 0F, 360F)
                                    connectionSpinner.repeatCount = ObjectAnimator.INFINITE
                                    connectionSpinner.interpolator = LinearInterpolator()
                                    connectionSpinner.duration = 1000
                                    fragment.activity?.runOnUiThread({
                                        connectionSpinner.start()
                                    })


                                    // Same path, placeholder and circle transform for the summary
                                    // screen's avatar; its callbacks ignore both outcomes, as does
                                    // the overlay load below.
                                    Picasso.get().load(Uri.parse(fragment.otherUser?.path)).placeholder(R.drawable.ic_logo_eye)
                                            .transform(CircleTransform()).into(fragment.layoutConnectionSummarySurro.findViewById<ImageView>(R.id.imgViewUserAvatar), object: com.squareup.picasso.Callback {
                                                override fun onSuccess() {}
                                                override fun onError(e: Exception) {}
                                            })

                                    Picasso.get().load(Uri.parse(fragment.otherUser?.path)).placeholder(R.drawable.ic_logo_eye)
                                            .transform(CircleTransform()).into(fragment.layoutOverlayVideoError.findViewById<ImageView>(R.id.imageWaitingAvatarContent), object: com.squareup.picasso.Callback {
                                                override fun onSuccess() {}
                                                override fun onError(e: Exception) {}
                                            })

                                }

                                // When the waiting avatar fails, the avatar and spinner stay
                                // hidden, and the summary and overlay avatars are never loaded.
                                override fun onError(e: Exception) {

                                }

                            })
                }
            }
        }
    }
}
