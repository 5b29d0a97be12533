/*
 * Handles a socket request asking the surrogate to allow video recording. On the UI thread it
 * shows the recording-waiting overlay and wires its cancel and accept buttons. Each button hides
 * the overlay again and emits a deny or accept event carrying the room and the other user's id, so
 * the answer reaches the peer through the server. The overlay is looked up again from the
 * fragment's view each time instead of being kept. Both click handlers read room and OTHER_USER_ID
 * when clicked, not when the request arrived.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton

import io.socket.emitter.Emitter

import me.surrogate.app.R

import org.json.JSONObject

class RecordingAskingListener constructor(private val fragment: VideoSurroFragment) : Emitter.Listener{
    override fun call(vararg args: Any?) {

        Log.e("_rec_state_asking", "0")

        // the user has initiated a request to record videos
        // so we need to show a dialog to the surrogate and then emit the state to the server

        fragment.activity!!.runOnUiThread(Runnable {
            // activity!! and requireView() throw when the fragment is detached or has no view, so
            // this path expects the fragment to still be showing when the event arrives.
            val layoutOverlayVideoRecordingWaiting = fragment.requireView()
                .findViewById<FrameLayout>(R.id.layoutOverlayVideoRecordingWaiting)

            layoutOverlayVideoRecordingWaiting.visibility = View.VISIBLE

            // setOnClickListener replaces any earlier listener, so repeated requests leave one
            // handler per button instead of stacking them.
            fragment.requireView().findViewById<FrameLayout>(R.id.layoutOverlayVideoRecordingWaiting)
                .findViewById<ImageButton>(R.id.btnVideoConnectionRecorderCancel)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {

                        fragment.activity!!.runOnUiThread(Runnable {
                            val layoutOverlayVideoRecordingWaiting = fragment.requireView()
                                .findViewById<FrameLayout>(R.id.layoutOverlayVideoRecordingWaiting)

                            layoutOverlayVideoRecordingWaiting.visibility = View.GONE
                        })

                        // The deny payload carries the room and the receiver, so the server can
                        // route it to the user who asked.
                        val data = JSONObject();
                        data.put("room", fragment.room)
                        data.put("receiver", fragment.OTHER_USER_ID)

                        // let the other user knows that the surrogate has denied to record its video
                        fragment.socket.emit("video-recorder-deny", data);
                    }
                })

            // Accept mirrors the cancel path and differs only in the event name it emits.
            fragment.requireView().findViewById<FrameLayout>(R.id.layoutOverlayVideoRecordingWaiting)
                .findViewById<ImageButton>(R.id.btnVideoConnectionRecorderAccept)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {

                        fragment.activity!!.runOnUiThread(Runnable {
                            val layoutOverlayVideoRecordingWaiting =
                                fragment.requireView().findViewById<FrameLayout>(R.id.layoutOverlayVideoRecordingWaiting)

                            layoutOverlayVideoRecordingWaiting.visibility = View.GONE
                        })

                        val data = JSONObject();
                        data.put("room", fragment.room)
                        data.put("receiver", fragment.OTHER_USER_ID)

                        // let the other user knows that the surrogate has accepted to record its video
                        fragment.socket.emit("video-recorder-accept", data);

                    }
                })
        })
    }
}
