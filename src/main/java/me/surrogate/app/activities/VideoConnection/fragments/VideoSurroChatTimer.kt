/*
 * Runs once a second through owner.handlerChatTimer and does two jobs on each tick. When the owner
 * is connected, has network and may ping, it sends a ping, requests RTC stats through the SDP
 * observer and counts missed intervals in owner.missingUserPingCounter. That counter drives a
 * missing-client overlay, a one-time vibration and, at 59 or more, ending the call and showing the
 * summary. It then counts down chat message visibility, refreshes the chat adapter on the UI
 * thread and re-posts itself.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import android.os.Build
import android.os.VibrationEffect
import android.view.View
import android.widget.TextView
import com.skyfishjy.library.RippleBackground
import java.util.Timer
import java.util.TimerTask
import me.surrogate.app.R
import me.surrogate.app.activities.VideoConnection.helpers.AppSdpObserver

/**
 * Timer that handles chat message visibility countdown and network ping mechanism.
 * Sends ping messages to check client connectivity and manages missing client scenarios.
 */
class VideoSurroChatTimer(private val owner: VideoSurroFragment) : Runnable {
    override fun run() {
        if (owner.isConnected) {
            // pingPong mechanism
            val now = System.currentTimeMillis()
            if (!owner.missingNetworkConnection && owner.canStartSendingPingPong) {
                owner.signalingService?.sendPing("surrogate")

                // The first tick only records lastPingTime; later ticks compare the current time
                // against it.
                if (owner.lastPingTime > 0) {
                    try {
                        owner.rtcClient?.getStats(owner.sdpObserver as AppSdpObserver, "surro")
                    } catch (ignored: Throwable) {
                    }
                    if (owner.ifMissingDataFromOtherUserWhenNoStatsOfVideoConnection) {
                        val deltaTime = now - owner.lastPingTime
                        // A miss is counted when at least 2000 ms have passed since lastPingTime;
                        // for example, now 5000 after 2500 gives 2500, so the counter increments.
                        if (deltaTime >= 2000) {
                            owner.missingUserPingCounter++
                        }
                    }
                    // A counter of 3–7 shows the missing-client overlay with its ripple, and 50–60
                    // switches the text to the in-progress message; both UI blocks recheck
                    // missingNetworkConnection because they run later on the UI thread.
                    if (owner.missingUserPingCounter in 3..7) {
                        owner.activity?.runOnUiThread {
                            if (!owner.missingNetworkConnection) {
                                owner.layoutOverlayVideoError.visibility = View.VISIBLE
                                owner.layoutOverlayVideoError
                                    .findViewById<TextView>(R.id.txtViewVideoConnectionErrorInfo).text =
                                    owner.ctx.getString(R.string.missingClient)
                                owner.layoutOverlayVideoError.findViewById<RippleBackground>(R.id.imageWaitingAvatar)
                                    .startRippleAnimation()
                            }
                        }
                    } else if (owner.missingUserPingCounter in 50..60) {
                        owner.activity?.runOnUiThread {
                            if (!owner.missingNetworkConnection) {
                                owner.layoutOverlayVideoError
                                    .findViewById<TextView>(R.id.txtViewVideoConnectionErrorInfo).text =
                                    owner.ctx.getString(R.string.missingClientInProgress)
                            }
                        }
                    }
                    if (owner.missingUserPingCounter in 8..18) {
                        // The flag is set on the first tick that lands in 8–18, but the pattern
                        // plays only if that tick has the counter at exactly 8.
                        if (!owner.missingClientVibration) {
                            owner.missingClientVibration = true
                            if (owner.missingUserPingCounter == 8) {
                                val pattern = longArrayOf(
                                    // Start immediately
                                    0,
                                    // Vibrate for 1 second
                                    1000,
                                    // Pause for 0.5 second
                                    500,
                                    // Vibrate for 1 second
                                    1000
                                )

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    // Repeat index 0 loops the waveform (0 + 1000 + 500 + 1000 =
                                    // 2500 ms per cycle), so the Timer cancels it at 2600 ms, just
                                    // after one full cycle.
                                    owner.vibrator?.vibrate(
                                        VibrationEffect.createWaveform(pattern, 0)
                                    )
                                    Timer().schedule(object : TimerTask() {
                                        override fun run() {
                                            owner.vibrator?.cancel()
                                        }
                                    }, 2600)
                                } else {
                                    // Below API 26, a single 1000 ms vibration is used, and a
                                    // Timer cancels it at the same 1000 ms.
                                    owner.vibrator?.vibrate(1000)
                                    Timer().schedule(object : TimerTask() {
                                        override fun run() {
                                            owner.vibrator?.cancel()
                                        }
                                    }, 1000)
                                }
                            }
                        }
                    } else if (owner.missingUserPingCounter >= 59) {
                        // stop call, no response
                        owner.activity?.runOnUiThread {
                            // This is reached only when the counter is outside 8–18, that is, 59
                            // or more, and it runs again on every such tick while still connected,
                            // overlapping the 50–60 text update.
                            owner.vibrator?.cancel()
                            owner.endVideoConnection()
                            owner.showConnectionSummary()
                            // change client and surro status
                            owner.changeUserStatuses()
                        }
                    }

                } else {
                    owner.lastPingTime = now
                }
            }
        }
        // Message visibility countdown
        val msgCnt = owner.chatMessagesList.size - 1
        // Messages with timerOfVisibility between 1 and 9 lose one per tick and stop at 0; values
        // of 0 and of 10 or more stay unchanged.
        if (msgCnt >= 0) {
            for (x in 0..msgCnt) {
                // The list may shrink between the size read and this index read; an
                // IndexOutOfBoundsException skips that entry.
                try {
                    val m = owner.chatMessagesList[x]
                    if (m.timerOfVisibility > 0 && m.timerOfVisibility < 10) {
                        m.timerOfVisibility--
                    }
                    owner.chatMessagesList[x] = m
                } catch (ignored: IndexOutOfBoundsException) {
                }
            }
        }
        owner.activity?.runOnUiThread { owner.chatAdapter.notifyDataSetChanged() }
        // Re-posting at the end keeps the 1 s cycle going; if handlerChatTimer is null, the cycle
        // stops here.
        owner.handlerChatTimer?.postDelayed(this, 1000)
    }
}
