/*
 * Reacts to Bluetooth ACL and wired-headset plug broadcasts by updating the owning
 * VideoSurroFragment's headset flags and switching its AudioManager between speakerphone, wired
 * output and Bluetooth SCO. A Bluetooth connect schedules the SCO switch on a Timer 3 s later, and
 * a disconnect cancels that pending Timer and restores speakerphone at once.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.Timer
import java.util.TimerTask

/**
 * BroadcastReceiver for Bluetooth headset connection events.
 * Handles connect/disconnect states and adjusts audio routing accordingly.
 */
class BtEventsReceiver(private val owner: VideoSurroFragment) : BroadcastReceiver() {
    private var scoTimer: Timer? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                // Sound moves to SCO 3000 ms later on a Timer thread, unless a disconnect comes
                // within those 3 s.
                scoTimer = Timer()
                scoTimer?.schedule(object : TimerTask() {
                    override fun run() {
                        owner.isBtHeadsetConnected = true
                        owner.audioManager.isSpeakerphoneOn = false
                        owner.audioManager.startBluetoothSco()
                    }
                }, 3000)
            }
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                // Cancelling drops an SCO switch still pending from a recent connect, so SCO is
                // not started for a device that is already gone; if the task already ran, the next
                // lines undo it.
                scoTimer?.cancel()
                owner.isBtHeadsetConnected = false
                owner.audioManager.stopBluetoothSco()
                owner.audioManager.isSpeakerphoneOn = true
            }
            BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED -> {
                // Not handled currently
            }
            // The plug broadcast carries state 0 for unplugged and 1 for plugged; a missing extra
            // yields -1, and any value other than 0 or 1 leaves routing unchanged.
            Intent.ACTION_HEADSET_PLUG -> when (intent.getIntExtra("state", -1)) {
                0 -> {
                    owner.isHeadsetConnected = false
                    owner.audioManager.isSpeakerphoneOn = true
                }
                1 -> {
                    owner.isHeadsetConnected = true
                    owner.audioManager.isSpeakerphoneOn = false
                }
            }
        }
    }
}
