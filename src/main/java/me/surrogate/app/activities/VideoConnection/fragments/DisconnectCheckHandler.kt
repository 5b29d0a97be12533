/*
 * Handles the reply to a disconnection check: status "canceled" calls
 * ifCanceledAfterConnectionDisconnection, any other status sets isCheckedConnection, and a null
 * reply reruns checkDisconnection after one second on a fresh Timer, repeating while replies keep
 * failing.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import java.util.Timer
import me.surrogate.app.api.models.ApiStandardResponse

class DisconnectCheckHandler(
            val fragment: IncomingConnectionFragment
        ) : Function2<ApiStandardResponse?, String, Unit> {
    override fun invoke(response: ApiStandardResponse?, message: String) {
        if (response != null) {
            if (response.status == "canceled"){
                fragment.ifCanceledAfterConnectionDisconnection()
            } else {
                fragment.isCheckedConnection = true
            }
        } else {
            // Retry the connection check after a second
            Timer().schedule(DisconnectCheckRetryTask(this), 1000)
        }
    }
}
