package me.surrogate.app.activities.VideoConnection.fragments

import me.surrogate.app.api.models.User

class SetupViewCancelUserHandler(
            private val owner: SetupViewCancelClickListener
        ) : Function2<User?, String, Unit> {
    /**
     * A null user leaves myAccountData unset and skips the cancel action.
     */
    override fun invoke(user: User?, message: String) {
        if (user != null) {
            owner.fragment.myAccountData = user
            owner.fragment.connectionCancelClick()
        }
    }

}
