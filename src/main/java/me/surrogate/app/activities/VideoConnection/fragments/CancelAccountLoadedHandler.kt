package me.surrogate.app.activities.VideoConnection.fragments

import me.surrogate.app.api.models.User

class CancelAccountLoadedHandler(
            private val owner: CancelClickListener
        ) : Function2<User?, String, Unit> {
    /**
     * A null user leaves myAccountData unset, skips the cancel action and lets the button be tapped
     * again.
     */
    override fun invoke(user: User?, message: String) {
        if (user != null) {
            owner.fragment.myAccountData = user
            owner.fragment.connectionCancelClick()
        } else {
            owner.fragment.isBtnCancelClicked = false
        }
    }

}
