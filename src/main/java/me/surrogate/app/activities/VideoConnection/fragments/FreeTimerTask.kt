/*
 * Runs one second of the call's free minute, and the switch to paid time when it runs out. Each
 * run lowers the fragment's shared free60secondsTimer, shows it and asks setupTimer60secondsFree
 * for the next run; at 0 it stamps startRunTime and drops to -1. The run that finds -1 reports
 * both users online, posts the ongoing notification and starts billingTimer, which every second
 * redraws elapsed time and price, updates the notification and emits "connection-timer".
 */
package me.surrogate.app.activities.VideoConnection.fragments

import java.util.Timer
import java.util.TimerTask

import me.surrogate.app.R
import me.surrogate.app.api.ApiClient
import me.surrogate.app.helpers.Helpers

import org.json.JSONObject

class FreeTimerTask(internal val fragment: VideoSurroFragment) : TimerTask() {
    override fun run() {
        val task = this
        // From the default 60, sixty runs bring it to 0 (the last one shows R.string.teraz), the
        // 61st stamps the start and sets -1, and the 62nd starts billing, about 62 s after the
        // first schedule.
        if (fragment.free60secondsTimer != -1) {
            if (fragment.free60secondsTimer == 0) {
                // Stamped one run before billing begins, so the first billing tick already reads
                // about 1000 ms, shown as 00:01.
                fragment.startRunTime = System.currentTimeMillis() // Start run time in milis
                fragment.free60secondsTimer--
                fragment.setupTimer60secondsFree()
            } else {
                fragment.free60secondsTimer--
                fragment.activity?.runOnUiThread {
                    fragment.txtFreeTimeValue.text = fragment.free60secondsTimer.toString()

                    if (fragment.free60secondsTimer == 0) {
                        fragment.txtFreeTimeValue.isAllCaps = true
                        fragment.txtFreeTimeValue.text = fragment.resources.getText(R.string.teraz)
                    }
                }
                fragment.setupTimer60secondsFree()
            }
        } else {
            ApiClient(fragment.ctx).postBothAreOnline(fragment.OTHER_USER_ID, fragment.USER_ID){response, message ->

            }
            Timer().schedule(FreeTimerExpiredTask(task), 300)
            fragment.notificationCreate(
                    fragment.mBuilder,
                    fragment.mNotificationManager,
                    fragment.otherUser.nick,
                    fragment.ctx.getString(R.string.czas) + ": 00:00    " + fragment.ctx.getString(R.string.zarobiles) + ": $ 0.00",
                    fragment.otherUser.pushImage
            )

            // Kept on the fragment so releaseConnection can cancel it; delay 0 makes the first
            // tick run at once.
            fragment.billingTimer = Timer()
            fragment.billingTimer?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    fragment.runTime = System.currentTimeMillis() - fragment.startRunTime // Current run time in milis

                    // Example: runTime 3,725,000 ms is 3725 s, giving hours 1, minutes 2, seconds
                    // 5 and the string 01:02:05; hours wrap after 24.
                    val seconds = fragment.runTime / 1000 % 60 // Current run time in seconds
                    val minutes = fragment.runTime / 1000 / 60 % 60 // Current run time in minutes
                    val hours = fragment.runTime / 1000 / 60 / 60 % 24 // Current run time in hours

                    var timerString = ""
                    // Under an hour the hours part is left out, so 65 s shows 01:05.
                    if (hours > 0) {
                        timerString += String.format("%02d", hours) + ":"
                    }
                    timerString += String.format("%02d:%02d", minutes, seconds)

                    fragment.activity?.runOnUiThread { fragment.txtViewTimerValue.text = timerString }

                    // Whole seconds times the per-second rate: 90 s at hourlyPrice 36.0 gives 90 ×
                    // 0.01 = 0.9.
                    fragment.connectionPrice = (fragment.runTime / 1000).toDouble() * (fragment.hourlyPrice / 60 / 60)
                    fragment.activity?.runOnUiThread { fragment.txtViewConnectionCost.text = Helpers.priceFormatter(fragment.connectionPrice) }

                    // After the end releaseConnection cancels the notification, and this keeps it
                    // from being posted again.
                    if (!fragment.connectionFinished) {
                        fragment.notificationUpdate(
                                fragment.mBuilder,
                                fragment.mNotificationManager,
                                fragment.ctx.getString(R.string.czas) + ": " + timerString + "    " + fragment.ctx.getString(R.string.zarobiles) + ": " + Helpers.priceFormatter(fragment.connectionPrice)
                        )
                    }

                    val timerJson = JSONObject()
                    timerJson.put("seconds", seconds)
                    timerJson.put("minutes", minutes)
                    timerJson.put("hours", hours)
                    timerJson.put("human", timerString)
                    timerJson.put("price", Helpers.priceFormatter(Helpers.connectionCurrentPrice(fragment.runTime, fragment.hourlyPrice), false))
                    timerJson.put("nextPrice", Helpers.priceFormatter(Helpers.connectionCurrentPrice(fragment.runTime + 1000, fragment.hourlyPrice), false))
                    timerJson.put("isAlive", true)

                    val data = JSONObject()
                    data.put("timer", timerJson)
                    // The same room endVideoConnection addresses, the other user's global room.
                    data.put("room", "global_${fragment.OTHER_USER_ID}")
                    data.put("caller", fragment.OTHER_USER_ID)
                    data.put("receiver", fragment.OTHER_USER_ID)
                    data.put("token", fragment.TOKEN)

                    fragment.socket.emit("connection-timer", data)

                }
            }, 0, 1000)
        }
    }
}
