package me.surrogate.app.activities.VideoConnection.fragments

import java.util.TimerTask
import me.surrogate.app.api.ApiClient
import me.surrogate.app.api.models.User

internal class CameraPermissionDeniedTask(private val fragment: IncomingConnectionFragment) : TimerTask() {
        override fun run() {
            // Setting isBtnCancelClicked first stops a second cancel from running. If the account
            // fetch fails, no cancel is sent and the cancel button can be tapped again.
            if (!fragment.isBtnCancelClicked) {
                fragment.isBtnCancelClicked = true
                if (fragment.myAccountData != null) {
                    fragment.connectionCancelClick()
                } else {
                    ApiClient(fragment.ctx).getMyAccount { user: User?, message: String ->
                        if (user != null) {
                            fragment.myAccountData = user
                            fragment.connectionCancelClick()
                        } else {
                            fragment.isBtnCancelClicked = false
                        }
                    }
                }
            }
        }
    }
