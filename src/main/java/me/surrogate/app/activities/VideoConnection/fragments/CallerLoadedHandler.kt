/*
 * Stores the loaded caller as otherUser and refreshes the waiting info on the UI thread; a null
 * user changes nothing.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import me.surrogate.app.api.models.User

class CallerLoadedHandler(val fragment: IncomingConnectionFragment) : Function2<User?, String, Unit> {
    override fun invoke(user: User?, message: String) {
        if (user != null) {


            fragment.otherUser = user
            fragment.activity?.runOnUiThread(WaitingInfoUpdater(fragment))
        }


    }
}
