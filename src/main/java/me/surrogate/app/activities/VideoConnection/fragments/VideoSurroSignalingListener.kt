/*
 * Routes signaling callbacks into the fragment's WebRTC client and session state.
 * onMessageReceived dispatches on the message's type field. A connected message triggers login,
 * and the first login message starts a once-per-second online heartbeat. Offers and candidates go
 * to the WebRTC handlers, and pings record when the last one arrived. An offer is passed to the
 * client and then answered through the fragment's sdpObserver, while an answer is only passed to
 * the client.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import android.os.Handler
import android.os.Looper

import me.surrogate.app.activities.VideoConnection.helpers.SignalingServiceListener

import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

class VideoSurroSignalingListener constructor(private val fragment: VideoSurroFragment) : SignalingServiceListener {

    override fun onConnectionEstablished() {
    }

    override fun onOfferReceived(description: Any?) {
        val offer = (description as JSONObject).getJSONObject("offer")

        val remoteSession = SessionDescription(SessionDescription.Type.OFFER, offer.getString("sdp"))

        fragment.rtcClient?.onRemoteSessionReceived(remoteSession)
        // The answer is requested only after the remote offer has been handed to the client.
        fragment.rtcClient?.answer(fragment.sdpObserver)
    }

    override fun onAnswerReceived(description: Any?) {
        val answer = (description as JSONObject).getJSONObject("answer")

        val remoteSession = SessionDescription(SessionDescription.Type.ANSWER, answer.getString("sdp"))
        fragment.rtcClient?.onRemoteSessionReceived(remoteSession)
    }

    override fun onIceCandidateReceived(iceCandidate: Any?) {
        val candidate = (iceCandidate as JSONObject).getJSONObject("candidate")

        // The three candidate fields map in order to IceCandidate's sdpMid, sdpMLineIndex and sdp
        // arguments.
        fragment.rtcClient?.addIceCandidate(
            IceCandidate(
                candidate.getString("sdpMid"),
                candidate.getInt("sdpMLineIndex"),
                candidate.getString("candidate")
            )
        )
    }

    override fun handleLogin(description: Any?) {
    }

    override fun onMessageReceived(description: Any?) {

        if (description is JSONObject) {
            // The raw type value is compared by equality with each string below; a type that
            // matches none of them is ignored.
            val type = description["type"]

            if (type == "connected") {

                fragment.doLogin()

            } else if (type == "login") {

                // on the first "login" message, mark the connection as established
                // and start telling the server every second that the surrogate is online
                if (!fragment.isAfterLoginOnce) {
                    // The flag is set first, so later login messages skip this block and only one
                    // heartbeat loop is started.
                    fragment.isAfterLoginOnce = true

                    fragment.isConnected = true

                    fragment.handlerSurroOnline = Handler(Looper.getMainLooper())

                    fragment.runnableSurroOnline = Runnable {
                        val obj = JSONObject()
                        obj.put("room", fragment.room)

                        fragment.socket.emit("connection-surrogate-online", obj)

                        // The runnable re-posts itself after 1000 ms, so the emit repeats each
                        // second on the main looper until it is removed from the handler.
                        fragment.handlerSurroOnline?.postDelayed(
                            fragment.runnableSurroOnline,
                            1000
                        )
                    }

                    // post runs the first emit at once instead of waiting a second.
                    fragment.handlerSurroOnline?.post(fragment.runnableSurroOnline)
                }

            } else if (type == "offer") {
                onOfferReceived(description)
            } else if (type == "candidate") {
                onIceCandidateReceived(description)
            } else if (type == "ping") {

                fragment.missingClientVibration = false
                // Each ping clears the missing-client state and records its arrival in epoch
                // milliseconds.
                fragment.lastPingTime = System.currentTimeMillis()

                fragment.activity?.runOnUiThread {
                }

            } else if (type == "server-pong") {

            }
        }
    }
}
