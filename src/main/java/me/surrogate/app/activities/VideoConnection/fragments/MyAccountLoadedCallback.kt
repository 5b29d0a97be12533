/*
 * Receives this user's account and stores it on the fragment, then loads the current connection
 * with the other user to show the price. A make-deal connection shows its hourly price, and any
 * other connection shows the user's per-minute price, faded in over 300 ms. If no connection comes
 * back, the screen is ended. A null user does nothing further.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import android.animation.ObjectAnimator
import me.surrogate.app.api.ApiClient
import me.surrogate.app.api.models.ApiConnectionCurrentResponse
import me.surrogate.app.api.models.User

internal class MyAccountLoadedCallback(private val fragment: IncomingConnectionFragment) : (User?, String) -> Unit {
    override fun invoke(user: User?, message: String) {
        if (user != null) {
            fragment.myAccountData = user

            val onConnectionLoaded: (ApiConnectionCurrentResponse?, String) -> Unit = { response, connectionMessage ->
                if (response?.connection != null) {
                    fragment.connection = response.connection

                    // hourlyPrice 40 shows "$40/h", while pricePerMinute 2 shows "$2/min";
                    // myAccountData was stored above, so it is set when this runs.
                    if (fragment.connection?.fromMakeDeal!!) {
                        fragment.txtWaitingPricePerMinute.setText("\$" + fragment.connection?.hourlyPrice + "/h")
                    } else {
                        fragment.txtWaitingPricePerMinute.setText("\$" + fragment.myAccountData?.pricePerMinute + "/min")
                    }
                    val priceAnimation = ObjectAnimator.ofFloat(
                        fragment.txtWaitingPricePerMinute, "alpha", 0f, 1f
                    )
                    priceAnimation.setDuration(300)
                    priceAnimation.start()
                } else {
                    fragment.ifCanceledAfterConnectionDisconnection()
                }
            }
            ApiClient(fragment.ctx).getConnectionCurrent(
                fragment.OTHER_USER_ID,
                onConnectionLoaded
            )
        }
    }
}
