/*
 * Keeps one secure WebSocket open to the signalling relay, starting it from the constructor, and
 * converts between that socket and WebRTC objects. send and login queue JSON strings in
 * sendChannel, and the session loop in connect writes them to the socket while it reads incoming
 * text frames. Each incoming frame becomes a Gson JsonObject and is routed by its keys to a
 * listener callback on the main thread.
 */
package me.surrogate.app.activities.VideoConnection.helpers

import com.google.gson.Gson
import com.google.gson.JsonObject
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.features.json.GsonSerializer
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.websocket.WebSockets
import io.ktor.client.features.websocket.wss
import io.ktor.http.cio.websocket.Frame
import io.ktor.http.cio.websocket.readText
import io.ktor.util.KtorExperimentalAPI
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import me.surrogate.app.helpers.Configuration
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

@KtorExperimentalAPI
class SignallingClient(
    private val listener: SignallingClientListener
) : CoroutineScope {


    private val job = SupervisorJob()
    private val gson = Gson()

    /**
     * Set by login to the callTo peer and sent as "name" on every SessionDescription message, so
     * an offer or answer sent before login carries the text "null".
     */
    private var connectedUserId: Any? = null


    // A relay that can't be reached fails only that connect instead of the whole client.
    override val coroutineContext = Dispatchers.IO + job + CoroutineExceptionHandler { _, _ -> }

    private val client = HttpClient(CIO) {
        install(WebSockets)
        install(JsonFeature) {
            serializer = GsonSerializer()
        }
    }
    /**
     * Unlimited, so every string waits in order until the session loop takes it, including those
     * sent before the socket is open.
     */
    private val sendChannel = Channel<String>(Channel.UNLIMITED)

    init {
        connect()
    }

    /**
     * Runs the session in this client's IO scope; the listener hears onConnectionEstablished once
     * the handshake succeeds, before any message is exchanged.
     */
    private fun connect() = launch {

        client.wss(host = Configuration.WSS_SERVER_IP, port = 9090, path = "/") {
            listener.onConnectionEstablished()
            try {
                // Each pass sends at most one queued string, then takes one incoming frame if one
                // is ready; a missing or non-text frame skips parsing and starts the next pass.
                while (true) {

                    sendChannel.poll()?.let {
                        outgoing.send(Frame.Text(it))
                    }

                    val frame = incoming.poll() as? Frame.Text ?: continue
                    val frameText = frame.readText()

                    val jsonObject = gson.fromJson(frameText, JsonObject::class.java)

                    // Callbacks run on the main thread, and the loop waits for each one to return
                    // before its next pass.
                    withContext(Dispatchers.Main) {

                        when {
                            // A message with serverUrl is taken as a candidate even if it also has
                            // type; offers and answers read the SDP from a nested object, e.g.
                            // {"type":"offer","offer":{"sdp":"..."}}.
                            jsonObject.has("serverUrl") -> {
                                val iceCandidate =
                                    gson.fromJson(jsonObject, IceCandidate::class.java)
                                listener.onIceCandidateReceived(iceCandidate)
                            }
                            jsonObject.has("type") && jsonObject["type"].asString == "offer" -> {
                                val description = SessionDescription(
                                    SessionDescription.Type.OFFER,
                                    jsonObject.get("offer").asJsonObject.get("sdp").asString
                                )
                                listener.onOfferReceived(description)
                            }
                            jsonObject.has("type") && jsonObject["type"].asString == "answer" -> {
                                val description = SessionDescription(
                                    SessionDescription.Type.ANSWER,
                                    jsonObject.get("answer").asJsonObject.get("sdp").asString
                                )
                                listener.onAnswerReceived(description)
                            }
                            else -> {
                                listener.onMessageReceived(jsonObject)
                            }
                        }
                    }
                }
            } catch (exception: Throwable) {
                // any failure ends the session loop
            }
        }
    }


    /**
     * Blocks the caller only until the string is queued, which the unlimited channel allows at
     * once; the socket write happens later in the session loop.
     */
    fun send(dataObject: Any?) = runBlocking {

        // Anything that is not a SessionDescription, such as the login JsonObject, is serialized
        // by Gson as it is.
        when (dataObject) {

            is SessionDescription -> {

                val jsonObject = JSONObject()
                // Lowercased type name, e.g. OFFER becomes "offer"; other types get only the type
                // and name fields.
                jsonObject.put("type", dataObject.type.toString().toLowerCase())

                if (dataObject.type === SessionDescription.Type.OFFER) {

                    val offerObject = JSONObject()
                    offerObject.put("type", "offer")
                    offerObject.put("sdp", dataObject.description)

                    jsonObject.put("offer", offerObject)

                }

                if (dataObject.type === SessionDescription.Type.ANSWER) {

                    val answerObject = JSONObject()
                    answerObject.put("type", "answer")
                    answerObject.put("sdp", dataObject.description)

                    jsonObject.put("answer", answerObject)

                }
                jsonObject.put("name", connectedUserId.toString())
                sendChannel.send(jsonObject.toString())
            }
            else -> sendChannel.send(gson.toJson(dataObject))
        }
    }


    /**
     * Sends the login for userId first, then records callTo as the peer named in later SDP
     * messages.
     */
    fun login(userId: Any?, callTo: Any?) {

        val loginJson = JsonObject()

        loginJson.addProperty("type", "login")
        loginJson.addProperty("name", userId.toString())
        send(loginJson)

        this.connectedUserId = callTo
    }

    /**
     * Closes the HTTP client, ending the socket, then completes the scope's job.
     */
    fun destroy() {
        client.close()
        job.complete()
    }
}
