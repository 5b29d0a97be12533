/*
 * Signaling callbacks with untyped payloads; the video implementation casts each one to JSONObject
 * before reading fields.
 */
package me.surrogate.app.activities.VideoConnection.helpers

interface SignalingServiceListener {
    fun onConnectionEstablished()
    fun onOfferReceived(description: Any?)
    fun onAnswerReceived(description: Any?)
    fun onIceCandidateReceived(iceCandidate: Any?)
    fun handleLogin(description: Any?)
    fun onMessageReceived(description: Any?)
}
