/*
 * Handles a camera-switch socket event from the other participant. It reconnects the fragment's
 * signaling and messenger services, stops the vibration and reports this side's active camera to
 * the room. One second later it tells the server that the reconnection is over.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import android.annotation.SuppressLint

import io.socket.emitter.Emitter

import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

class CameraSwitchListener constructor(private val fragment: VideoSurroFragment) : Emitter.Listener {
    @SuppressLint("SuspiciousIndentation")
    override fun call(vararg args: Any?) {

        val data = JSONObject(args[0].toString())

        // Events with no sender, or from any sender other than OTHER_USER_ID, are ignored.
        if (data.has("sender") && fragment.OTHER_USER_ID == data.getInt("sender")) {

            fragment.signalingService?.reconnect()
            fragment.messengerService?.reconnect()

            // tell the server that the reconnection has ended
            Timer().schedule(object : TimerTask() {
                // Runs on the Timer's own thread 1000 ms after scheduling, so it is sent after
                // camera-switch-ended.
                override fun run() {
                    val data = JSONObject();
                    data.put("room", fragment.room)

                    fragment.socket.emit("reconnection-ended", data);

                }
            }, 1000)


            // stop the vibration
            fragment.vibrator?.cancel()

            val jsonObject = JSONObject()
            jsonObject.put("room", fragment.room)
            // Front camera is sent as 0; any other camera is sent as 1.
            jsonObject.put("activeCamera", if (fragment.isFrontCamera) 0 else 1)

            // let the other user knows which active camera the user is currently using
            fragment.socket.emit("camera-switch-ended", jsonObject);
        }
    }

}
