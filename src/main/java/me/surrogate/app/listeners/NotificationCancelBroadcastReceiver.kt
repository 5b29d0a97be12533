/*
 * Handles the broadcast from a declined incoming-call notification by cancelling that call on
 * every channel. It reads the saved token and user id, clears the notification, connects the
 * shared socket and subscribes to this user's global room. It then fetches this user's account and
 * the caller's profile in sequence, and only once both arrive does it tell the server, the caller
 * and this user's other devices, record the call as cancelled, and possibly reset statuses to
 * free. The class fields carry the ids and token from the synchronous setup into these nested
 * callbacks.
 */
package me.surrogate.app.listeners

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Settings
import io.socket.client.Socket
import me.surrogate.app.MainActivity
import me.surrogate.app.api.ApiClient
import me.surrogate.app.api.models.User
import me.surrogate.app.helpers.Configuration
import me.surrogate.app.helpers.SocketInstance
import me.surrogate.app.interfaces.IUserStatusChanger
import org.json.JSONObject

class NotificationCancelBroadcastReceiver : BroadcastReceiver(), IUserStatusChanger {
    private lateinit var notificationService: NotificationManager
    private lateinit var socket: Socket

    private lateinit var TOKEN: String
    private var USER_ID: Int = 0
    private var OTHER_USER_ID: Int = 0
    private lateinit var otherUser: User
    var myAccountData: User? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        doConnectionCancel(context, intent)
    }

    private fun doConnectionCancel(context: Context?, intent: Intent?) {
        val notificationService =
            context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val sharedPref = context?.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE)

        // The caller's id comes from a static on MainActivity, and the same number serves as the
        // notification id cancelled below.
        OTHER_USER_ID = MainActivity.videoConnectionOtherUser
        // Values in this store are kept in surrounding quotes, so they are stripped before use; a
        // missing key gives the empty default.
        TOKEN = sharedPref!!.getString("token", "")
        TOKEN = TOKEN.replace("\"", "")
        // Setting the shared Configuration token here comes before any ApiClient call below.
        Configuration.TOKEN = TOKEN
        this.notificationService =
            context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        this.notificationService.cancel(OTHER_USER_ID)

        // A stored value of "\"42\"" becomes "42" and then 42; a value that is not numeric makes
        // toInt throw NumberFormatException.
        USER_ID =
            sharedPref.getString("user_id", "0").replace("\"", "").toInt()

        socket = SocketInstance().getSocketInstance()
        socket.connect()

        val subscribe = JSONObject()
        // Joining this user's own global room before emitting anything, using the same
        // "global_<id>" naming the caller's room uses below.
        subscribe.put("room", "global_$USER_ID")
        subscribe.put("user", USER_ID)
        socket.emit("subscribe", subscribe)

        val ctx = context as Context

        val apiClient = ApiClient(ctx)

        // The caller's profile is requested only after this user's account arrives, because the
        // status decision further down needs both status titles.
        apiClient.getMyAccount { myAccount, myAccountError ->
            if(myAccount != null) {
                myAccountData = myAccount

                // Getting other participant Data
                ApiClient(ctx).getUserProfile(OTHER_USER_ID) { otherUserAccount, otherUserAccountError ->

                        if (otherUserAccount != null) {
                            otherUser = otherUserAccount

                            // Clearing this static flag tells the app no incoming call is being
                            // shown any more.
                            MainActivity.showingIncomingConnection = false
                            ApiClient(ctx).postSendPendingIncomingConnectionCancel(
                                OTHER_USER_ID
                            ) { responseData, errorMessage ->
                            }

                            // Send a cancel event to the caller
                            val emitConnectionCanceled = JSONObject()
                            // Sent to the caller's room, so the caller side learns the call was
                            // declined.
                            emitConnectionCanceled.put("room", "global_$OTHER_USER_ID")
                            emitConnectionCanceled.put("caller", OTHER_USER_ID.toString())
                            emitConnectionCanceled.put("receiver", USER_ID.toString())
                            emitConnectionCanceled.put("token", TOKEN)

                            socket.emit("connection-cancel", emitConnectionCanceled)

                            // Notify this user's other devices of the cancel
                            val emitConnectionCanceledMyDevices = JSONObject()
                            // The sending device's ANDROID_ID lets this user's other devices
                            // recognise where the cancel came from.
                            emitConnectionCanceledMyDevices.put("caller", USER_ID.toString())
                            emitConnectionCanceledMyDevices.put(
                                "deviceId",
                                Settings.Secure.getString(
                                    context?.contentResolver,
                                    Settings.Secure.ANDROID_ID
                                )
                            )

                            socket.emit(
                                "connection-canceled-my-devices",
                                emitConnectionCanceledMyDevices
                            )

                            // Save the canceled call
                            ApiClient(ctx).postSaveConnectionCanceled(
                                USER_ID,
                                OTHER_USER_ID,
                                "video"
                            ) { responseData, errorMessage ->
                            }

                            // When neither status title permits a change, no status event is sent
                            // at all.
                            if (!checkIfCanChangeStatusOfTheOtherUser(otherUser.statusTitle) && !checkIfCanChangeStatusOfTheOtherUser(
                                    (myAccountData as User).statusTitle
                                )
                            ) {
                                return@getUserProfile
                            }

                            // update statuses of the two users to free depending on the users roles
                            val emitUpdateUserStatus = JSONObject()
                            // user1 is the caller if the caller's status permits a change,
                            // otherwise this user; user2 is this user if this user's status
                            // permits, otherwise the caller. Caller only permitted gives
                            // user1=user2=caller; this user only gives both equal to this user;
                            // both permitted gives caller and this user.
                            emitUpdateUserStatus.put(
                                "user1",
                                if (checkIfCanChangeStatusOfTheOtherUser(otherUser.statusTitle)) OTHER_USER_ID else this.USER_ID
                            )
                            emitUpdateUserStatus.put(
                                "user2",
                                if (checkIfCanChangeStatusOfTheOtherUser((myAccountData as User).statusTitle)) this.USER_ID else OTHER_USER_ID
                            )
                            emitUpdateUserStatus.put("status", "free")

                            socket.emit("user-status-change", emitUpdateUserStatus)

                            notificationService.cancel(OTHER_USER_ID)
                            if (checkIfCanChangeStatusOfTheOtherUser((myAccountData as User).statusTitle)) {
                                if (MainActivity.isAppStarted) {
                                }
                            }
                        }
                    }
            }
        }
    }

}
