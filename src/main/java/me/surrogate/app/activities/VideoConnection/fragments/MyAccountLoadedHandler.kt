/*
 * Handles the loaded own account. It stores the user and uses its price as the fragment's hourly
 * price. It then asks the API for the current connection with OTHER_USER_ID; when one exists, its
 * hourly price and origin override those values.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import me.surrogate.app.api.ApiClient
import me.surrogate.app.api.models.User

internal class MyAccountLoadedHandler (private val fragment:VideoSurroFragment): Function2<User?, String, Unit> {

    override fun invoke(user: User?, error: String) {
        when  {
            // A null user leaves the fragment unchanged, and the error string is not read.
            user !== null -> {
                fragment.myAccountData = user
                fragment.hourlyPrice = fragment.myAccountData.price
                ApiClient(ctx = fragment.ctx).getConnectionCurrent(fragment.OTHER_USER_ID) { connectionResponse, errView ->
                    when {
                        connectionResponse?.connection !== null -> {
                            fragment.hourlyPrice = connectionResponse.connection!!.hourlyPrice
                            fragment.source = when {
                                // fromMakeDeal true sets source to "make-deal", false to
                                // "standard"; a null flag throws at the !!.
                                connectionResponse.connection!!.fromMakeDeal!! -> "make-deal"
                                else -> "standard"
                            }
                        }
                    }
                }
            }
        }
    }
}
