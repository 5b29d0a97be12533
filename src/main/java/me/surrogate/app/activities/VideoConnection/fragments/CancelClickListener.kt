/*
 * Cancels an incoming connection on tap, first fetching the own account if none is loaded.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import android.view.View
import me.surrogate.app.api.ApiClient

class CancelClickListener(val fragment: IncomingConnectionFragment) :View.OnClickListener {

        override fun onClick(view: View) {
            if (fragment.permissionDenied == false) {
                // Set before the request so repeat taps are ignored; CancelAccountLoadedHandler
                // clears it again when the account load returns no user.
                if (fragment.isBtnCancelClicked == false){
                    fragment.isBtnCancelClicked = true

                    if (fragment.myAccountData == null)
                        ApiClient(fragment.ctx).getMyAccount(CancelAccountLoadedHandler(this))
                    else
                        fragment.connectionCancelClick()
                }

            }

        }
    }
