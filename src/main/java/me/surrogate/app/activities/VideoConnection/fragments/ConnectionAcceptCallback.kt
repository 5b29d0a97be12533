/*
 * Handles the server's reply to accepting an incoming video connection. A reply with status
 * "canceled" closes the flow through ifCanceledAfterConnectionDisconnection. Any other reply shows
 * the connecting message and emits three socket events in turn: connection-accept,
 * connection-accepted and connection-prepare. It may then emit a user-status-change, cancels
 * timer3seconds, and broadcasts "connection_prepare" to the activity. All ids, the token, the
 * socket and the loaded models are read from the shared fragment.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import android.content.Intent
import android.provider.Settings
import me.surrogate.app.R
import me.surrogate.app.api.models.ApiStandardResponse
import me.surrogate.app.api.models.User
import org.json.JSONObject

internal class ConnectionAcceptCallback(private val fragment: IncomingConnectionFragment) : (ApiStandardResponse?, String) -> Unit {
    override fun invoke(response: ApiStandardResponse?, message: String) {
        // A null response fails this test and so takes the accept path, not the cancel path.
        if (response != null && response.status == "canceled") {
            fragment.ifCanceledAfterConnectionDisconnection()
        } else {

            // If the fragment has no activity, the text is not updated, but the events below are
            // still sent.
            fragment.activity?.runOnUiThread(object : Runnable {
                override fun run() {
                    fragment.textViewIncomingInformation.text =
                        fragment.resources.getText(R.string.nawiazywaniePolaczenia)
                }
            })

            //connection accept
            val jsonObject = JSONObject()
            // The other user is the caller and this user the receiver, so the room is built from
            // the caller's ID; OTHER_USER_ID 7 gives "global_7".
            jsonObject.put("room", "global_" + fragment.OTHER_USER_ID.toString())
            jsonObject.put("caller", fragment.OTHER_USER_ID.toString())
            jsonObject.put("receiver", fragment.USER_ID.toString())
            jsonObject.put("token", fragment.TOKEN)
            jsonObject.put("platform", "android")
            fragment.socket.emit("connection-accept", jsonObject)

            //connection accepted on this device
            val jsonObjectJoin = JSONObject()
            // Unlike the event above, "caller" here carries this user's own ID, paired with the
            // device's ANDROID_ID.
            jsonObjectJoin.put("caller", fragment.USER_ID)
            jsonObjectJoin.put(
                "deviceId", Settings.Secure.getString(
                    fragment.ctx.getContentResolver(), Settings.Secure.ANDROID_ID
                )
            )
            fragment.socket.emit("connection-accepted", jsonObjectJoin)

            //connection prepare
            val _room = if (fragment.OTHER_USER_ID < fragment.USER_ID) {
                // The smaller ID comes first, so both sides build the same name; USER_ID 12 and
                // OTHER_USER_ID 5 give "5_12" either way.
                fragment.OTHER_USER_ID.toString() + "_" + fragment.USER_ID
            } else {
                fragment.USER_ID.toString() + "_" + fragment.OTHER_USER_ID
            }
            val jsonObjectPrep = JSONObject()
            jsonObjectPrep.put("room", "global_" + fragment.OTHER_USER_ID.toString())
            jsonObjectPrep.put("_room", _room)
            jsonObjectPrep.put("caller", fragment.OTHER_USER_ID.toString())
            jsonObjectPrep.put("receiver", fragment.USER_ID.toString())
            jsonObjectPrep.put("token", fragment.TOKEN)
            fragment.socket.emit("connection-prepare", jsonObjectPrep)


            //status change of the users
            if (fragment.checkIfCanChangeStatusOfTheOtherUser(fragment.otherUser?.statusTitle!!) || fragment.checkIfCanChangeStatusOfTheOtherUser(
                    (fragment.myAccountData as User).statusTitle
                )
            ) {

                // Each slot falls back to the other ID, so if only the other user's status may
                // change, user1 and user2 both hold OTHER_USER_ID. otherUser and myAccountData
                // must be loaded here, or the !! and the cast throw.
                val jsonObject = JSONObject()
                jsonObject.put(
                    "user1",
                    if (fragment.checkIfCanChangeStatusOfTheOtherUser(fragment.otherUser?.statusTitle!!)) fragment.OTHER_USER_ID else fragment.USER_ID
                )
                jsonObject.put(
                    "user2",
                    if (fragment.checkIfCanChangeStatusOfTheOtherUser((fragment.myAccountData as User).statusTitle)) fragment.USER_ID else fragment.OTHER_USER_ID
                )
                jsonObject.put("status", "taken")
                fragment.socket.emit("user-status-change", jsonObject)

            }

            //anuluj timer CANCEL CONNECTION
            fragment.timer3seconds?.cancel()

            // connection must already be set by MyAccountLoadedCallback, or the !! on fromMakeDeal
            // and hourlyPrice throws before the broadcast is sent.
            val intent = Intent("incoming_connection")
            intent.putExtra("action_type", "connection_prepare")
            intent.putExtra("userId", fragment.OTHER_USER_ID.toString())
            intent.putExtra(
                "source",
                if (fragment.connection?.fromMakeDeal!!) "make-deal" else "standard"
            )
            intent.putExtra("priceMakeDeal", fragment.connection?.hourlyPrice!!)
            fragment.activity?.sendBroadcast(intent)
        }
    }
}
