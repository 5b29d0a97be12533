/*
 * Parsed signaling messages are routed into the caller fragment's state and its rtcClient.
 * onMessageReceived is the only dispatching entry, and each branch reads the nested object its
 * type carries.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import me.surrogate.app.activities.VideoConnection.helpers.SignalingServiceListener

import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

/**
 * The caller's side of the signaling the surrogate's VideoSurroSignalingListener speaks: log in on
 * "connected", offer once logged in, apply the answer and the surrogate's candidates.
 */
class VideoClientSignalingListener constructor(private val fragment: VideoClientFragment) : SignalingServiceListener {

    /**
     * Left empty. This side acts only on messages dispatched through onMessageReceived.
     */
    override fun onConnectionEstablished() {
    }

    override fun onOfferReceived(description: Any?) {
    }

    override fun onAnswerReceived(description: Any?) {
        // This expects {"answer": {"sdp": ...}}. A missing key or a non-JSON payload throws.
        val answer = (description as JSONObject).getJSONObject("answer")

        val remoteSession = SessionDescription(SessionDescription.Type.ANSWER, answer.getString("sdp"))
        // When rtcClient is null, the answer is dropped.
        fragment.rtcClient?.onRemoteSessionReceived(remoteSession)
    }

    override fun onIceCandidateReceived(iceCandidate: Any?) {
        // For example, {"candidate": {"sdpMid": "0", "sdpMLineIndex": 0, "candidate": ...}}
        // becomes IceCandidate("0", 0, ...). A missing field throws.
        val candidate = (iceCandidate as JSONObject).getJSONObject("candidate")

        fragment.rtcClient?.addIceCandidate(
            IceCandidate(
                candidate.getString("sdpMid"),
                candidate.getInt("sdpMLineIndex"),
                candidate.getString("candidate")
            )
        )
    }

    override fun handleLogin(description: Any?) {
        // The flag is set before callIfReady so that the check sees the login.
        fragment.isLoggedIn = true
        fragment.callIfReady()
    }

    /**
     * Dispatches on "type"; unknown types are ignored.
     */
    override fun onMessageReceived(description: Any?) {
        // Payloads that are not JSONObjects are ignored. A missing type matches no branch.
        if (description is JSONObject) {
            when (description.optString("type")) {
                "connected" -> fragment.doLogin()
                "login" -> handleLogin(description)
                "answer" -> onAnswerReceived(description)
                "candidate" -> onIceCandidateReceived(description)
            }
        }
    }
}
