package me.surrogate.app.activities.VideoConnection.fragments

import me.surrogate.app.api.models.User

class AcceptAccountLoadedHandler(
            private val owner: AcceptClickListener
        ) : Function2<User?, String, Unit> {
    /**
     * A null user leaves myAccountData unset, skips the accept action and lets the button be tapped
     * again.
     */
    override fun invoke(user: User?, message: String) {
        if (user != null) {
            owner.fragment.myAccountData = user
            owner.fragment.connectionAcceptClick()
        } else {
            owner.fragment.isBtnAcceptClicked = false
        }
    }

}
