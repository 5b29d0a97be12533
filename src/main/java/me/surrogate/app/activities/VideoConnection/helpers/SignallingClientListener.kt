/*
 * Callbacks through which SignallingClient reports that the socket is open and hands over each
 * incoming message as an offer, answer, ICE candidate or plain JSON.
 */
package me.surrogate.app.activities.VideoConnection.helpers

import com.google.gson.JsonObject
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

interface SignallingClientListener {
    fun onConnectionEstablished()
    fun onOfferReceived(description: SessionDescription)
    fun onAnswerReceived(description: SessionDescription)
    fun onIceCandidateReceived(iceCandidate: IceCandidate)
    fun onMessageReceived(description: JsonObject)
    fun handleLogin(description: JsonObject)
}
