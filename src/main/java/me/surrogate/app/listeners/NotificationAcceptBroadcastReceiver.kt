/*
 * Handles the accept action of an incoming connection notification: it reads the stored token and
 * own user id, dismisses the notification, opens a socket and joins the user's own global room. It
 * then chains API calls, each inside the previous one's callback: own account first, then the
 * caller's profile, then a pending-connection cancel and a disconnect check. Only when that check
 * does not report "canceled" does it emit the accept, accepted and prepare events and possibly a
 * status change, then close the socket and bring up MainActivity with the accepted call's extras.
 * The caller's id comes from MainActivity's shared state rather than from the received intent. The
 * ids, token and socket are fields shared by all the nested callbacks.
 */
package me.surrogate.app.listeners

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.provider.Settings

import io.socket.client.Socket
import io.socket.thread.EventThread

import me.surrogate.app.MainActivity
import me.surrogate.app.api.ApiClient
import me.surrogate.app.api.models.User
import me.surrogate.app.helpers.Configuration
import me.surrogate.app.helpers.SocketInstance
import me.surrogate.app.interfaces.IUserStatusChanger

import org.json.JSONObject

/**
 * Implements IUserStatusChanger for checkIfCanChangeStatusOfTheOtherUser, which the status-change
 * step calls on both users' status titles.
 */
class NotificationAcceptBroadcastReceiver : BroadcastReceiver(), IUserStatusChanger {

      /**
       * Looked up again on every accept and used only to cancel the notification.
       */
      private lateinit var notificationService: NotificationManager
      /**
       * Caller's id, copied from MainActivity.videoConnectionOtherUser; it doubles as the
       * notification id to cancel, the profile to fetch and the target of the cancel request.
       */
      var OTHER_USER_ID: Int = 0
      /**
       * Own id parsed from preferences; stays 0 until doConnectionAccept has run.
       */
      var USER_ID: Int = 0
      /**
       * Stored token with its double quotes stripped; sent inside the accept and prepare payloads
       * and copied to Configuration.
       */
      lateinit var TOKEN: String
      /**
       * Created for each accept; each branch of the callback chain below ends by closing it.
       */
      lateinit var socket: Socket
      /**
       * Assigned only when the profile lookup returns a user, and read only inside the
       * disconnect-check callback, which is started after that assignment.
       */
      lateinit var otherUser: User
      /**
       * Null until getMyAccount yields a user; the later casts to User depend on it being set
       * before the profile request is sent.
       */
      var myAccountData: User? = null
      /**
       * All work is delegated; the intent itself is never read.
       */
      override fun onReceive(context: Context?, intent: Intent?) {
            doConnectionAccept(context, intent)
      }

      /**
       * Steps run in a fixed order: read preferences, cancel the notification, connect and
       * subscribe, then the nested API callbacks, each of which reads fields set by the steps
       * before it.
       */
      private fun doConnectionAccept(context: Context?, intent: Intent?) {
            // Values read from this file have their double quote characters removed before use.
            val sharedPreferences: SharedPreferences? =
                  context?.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE)
            // Taken from MainActivity's shared field, not from the intent, so it is whatever value
            // that field holds when the broadcast arrives.
            OTHER_USER_ID = MainActivity.videoConnectionOtherUser
            // A missing token yields an empty string. With a null context the safe call yields
            // null and the !! throws here, before anything else runs.
            TOKEN =
                  sharedPreferences?.getString("token", "")!!.replace("\"",
                        "")

            // Set before any ApiClient request below is made.
            Configuration.TOKEN = TOKEN

            notificationService =
                  context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Uses the other user's id as the notification id, so only a notification posted under
            // that id is dismissed.
            notificationService.cancel(OTHER_USER_ID)
            // Example: a stored value of "42" wrapped in quotes becomes 42 once the quotes are
            // stripped. A missing key gives 0, and a non-numeric value makes toInt throw
            // NumberFormatException.
            USER_ID = sharedPreferences!!.getString("user_id", "0")!!
                  .replace("\"", "").toInt()
            // A fresh socket from SocketInstance for this accept; it is closed again at the end of
            // each callback branch.
            socket = SocketInstance().socketInstance

            socket.connect()

            val roomJSON = JSONObject()
            // With USER_ID 42 the room is "global_42". The user id goes out as a number here,
            // unlike the string ids in the later payloads.
            roomJSON.put("room", "global_" + USER_ID.toString())
            roomJSON.put("user", USER_ID)
            socket.emit("subscribe", roomJSON)

            val ctx = context as Context
            Thread().run {
                  // If the account lookup yields no user, nothing further happens but the socket's
                  // close. The same holds when the profile lookup returns null.
                  ApiClient(ctx).getMyAccount { user, _ ->
                        user?.let {
                              // Kept so the status check later can read this account's
                              // statusTitle.
                              myAccountData = user

                              // Nested in the account callback, so the profile request starts only
                              // after the account has arrived.
                              ApiClient(ctx).getUserProfile(
                                    OTHER_USER_ID,
                                    { userProfileResponse, errorMessage ->

                                          userProfileResponse?.let {
                                                otherUser =
                                                      userProfileResponse
                                                // Sent before the disconnect check with its result
                                                // ignored, so it goes out whether or not the accept
                                                // continues.
                                                ApiClient(ctx).postSendPendingIncomingConnectionCancel(
                                                      OTHER_USER_ID,
                                                      { _, _ -> }
                                                )


                                                // Everything that announces the accept runs only
                                                // inside this callback, and only when the status is
                                                // not "canceled"; a failed check (null response)
                                                // still accepts, as the push still shows the call.
                                                // A canceled one only closes the socket.
                                                ApiClient(ctx).postDisconnectCheck(
                                                      USER_ID,
                                                      { apiStandardResponse, _ ->
                                                            if (apiStandardResponse?.status != "canceled") {

                                                                  // With OTHER_USER_ID 7 and USER_ID 42 this carries
                                                                  // room "global_7", caller "7", receiver "42", the
                                                                  // token and platform "android", so it targets the
                                                                  // caller's global room.
                                                                  val data = JSONObject()
                                                                  data.put(
                                                                        "room",
                                                                        "global_" + OTHER_USER_ID.toString()
                                                                  )
                                                                  data.put(
                                                                        "caller",
                                                                        OTHER_USER_ID.toString()
                                                                  )
                                                                  data.put(
                                                                        "receiver",
                                                                        USER_ID.toString()
                                                                  )
                                                                  data.put(
                                                                        "token",
                                                                        TOKEN
                                                                  )
                                                                  data.put(
                                                                        "platform",
                                                                        "android"
                                                                  )
                                                                  socket.emit(
                                                                        "connection-accept",
                                                                        data
                                                                  )

                                                                  // Here "caller" holds this user's own id as a
                                                                  // number, for example 42, paired with the device's
                                                                  // ANDROID_ID read through the context's content
                                                                  // resolver.
                                                                  val dataAccepted = JSONObject()
                                                                  dataAccepted.put(
                                                                        "caller",
                                                                        USER_ID
                                                                  )
                                                                  dataAccepted.put(
                                                                        "deviceId",
                                                                        Settings.Secure.getString(
                                                                              context?.contentResolver,
                                                                              Settings.Secure.ANDROID_ID
                                                                        )
                                                                  )
                                                                  socket.emit(
                                                                        "connection-accepted",
                                                                        dataAccepted
                                                                  )

                                                                  // Shared room name: the lower user id comes first
                                                                  val roomHash: String =
                                                                        if (OTHER_USER_ID < USER_ID) OTHER_USER_ID.toString() + "_" + USER_ID.toString() else USER_ID.toString() + "_" + OTHER_USER_ID.toString()
                                                                  // With ids 7 and 42 the _room value is "7_42"
                                                                  // whichever side accepts, so both ends derive the
                                                                  // same name. The payload still targets the caller's
                                                                  // global room.
                                                                  val dataPrepare = JSONObject()
                                                                  dataPrepare.put(
                                                                        "room",
                                                                        "global_" + OTHER_USER_ID.toString()
                                                                  )
                                                                  dataPrepare.put(
                                                                        "_room",
                                                                        roomHash
                                                                  )
                                                                  dataPrepare.put(
                                                                        "caller",
                                                                        OTHER_USER_ID.toString()
                                                                  )
                                                                  dataPrepare.put(
                                                                        "receiver",
                                                                        USER_ID.toString()
                                                                  )
                                                                  dataPrepare.put("token", TOKEN)
                                                                  socket.emit(
                                                                        "connection-prepare",
                                                                        dataPrepare
                                                                  )

                                                                  // Each user's statusTitle goes through the
                                                                  // interface's check; if neither passes, no status
                                                                  // event is sent.
                                                                  if (checkIfCanChangeStatusOfTheOtherUser(
                                                                              otherUser.statusTitle
                                                                        ) || checkIfCanChangeStatusOfTheOtherUser(
                                                                              (myAccountData as User).statusTitle
                                                                        )
                                                                  ) {
                                                                        // user1 is the caller when the caller's status
                                                                        // passes, otherwise this user; user2 is this user
                                                                        // when own status passes, otherwise the caller. With
                                                                        // ids 7 and 42: both pass gives 7 and 42, only the
                                                                        // caller passes gives 7 and 7, and only this user
                                                                        // passes gives 42 and 42.
                                                                        val statusChange =
                                                                              JSONObject()
                                                                        statusChange.put(
                                                                              "user1",
                                                                              if (checkIfCanChangeStatusOfTheOtherUser(
                                                                                          otherUser.statusTitle
                                                                                    )
                                                                              ) OTHER_USER_ID
                                                                              else USER_ID
                                                                        )
                                                                        statusChange.put(
                                                                              "user2",
                                                                              if (checkIfCanChangeStatusOfTheOtherUser(
                                                                                          (myAccountData as User).statusTitle
                                                                                    )
                                                                              ) USER_ID
                                                                              else OTHER_USER_ID
                                                                        )
                                                                        // Both listed ids are sent with the status "taken"
                                                                        // in one event.
                                                                        statusChange.put("status", "taken")
                                                                        socket.emit(
                                                                              "user-status-change",
                                                                              statusChange
                                                                        )
                                                                  }

                                                                  // Every emit of the accept sequence is issued before
                                                                  // this point; after it, only the activity start
                                                                  // follows. Emits made before the socket connected wait
                                                                  // in its buffer, so it closes only once connected.
                                                                  EventThread.exec { if (socket.connected()) socket.close() else socket.once(Socket.EVENT_CONNECT) { socket.close() } }

                                                                  // Built only after every emit, so MainActivity opens
                                                                  // once the whole accept sequence has been queued.
                                                                  val activityIntent =
                                                                        Intent(
                                                                              ctx,
                                                                              MainActivity::class.java
                                                                        )
                                                                  // When isAppStarted is false only NEW_TASK is added,
                                                                  // which starting an activity from a receiver's
                                                                  // context requires. Otherwise CLEAR_TOP and
                                                                  // REORDER_TO_FRONT are added along with NEW_TASK.
                                                                  if (!MainActivity.isAppStarted) {
                                                                        activityIntent.addFlags(
                                                                              Intent.FLAG_ACTIVITY_NEW_TASK
                                                                        )
                                                                  } else {
                                                                        activityIntent.addFlags(
                                                                              Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                                        )
                                                                        activityIntent.addFlags(
                                                                              Intent.FLAG_ACTIVITY_NEW_TASK
                                                                        )
                                                                        activityIntent.addFlags(
                                                                              Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                                                        )

                                                                  }
                                                                  // Extras: the accepted flag, the caller id as a
                                                                  // string such as "7", source "standard" and
                                                                  // priceMakeDeal 0.0 as a Double.
                                                                  activityIntent.putExtra(
                                                                        "incoming_connection_accepted",
                                                                        true
                                                                  )
                                                                  activityIntent.putExtra(
                                                                        "userId",
                                                                        OTHER_USER_ID.toString()
                                                                  )
                                                                  activityIntent.putExtra(
                                                                        "source",
                                                                        "standard"
                                                                  )
                                                                  activityIntent.putExtra(
                                                                        "priceMakeDeal", 0.0
                                                                  )

                                                                  // Stored in the shared field before startActivity,
                                                                  // so MainActivity.incomingIntent already holds these
                                                                  // extras when the activity starts.
                                                                  MainActivity.incomingIntent =
                                                                        activityIntent

                                                                  // Started from the receiver's context, which is why
                                                                  // NEW_TASK is set on both branches above.
                                                                  ctx.startActivity(
                                                                        activityIntent
                                                                  )

                                                            } else socket.close()
                                                      })

                                          } ?: socket.close()
                                    })

                        } ?: socket.close()
                  }
            }
      }

}
