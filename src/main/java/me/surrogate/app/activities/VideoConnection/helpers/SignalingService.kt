/*
 * Carries signaling messages for a video call (login, offer, answer, ICE candidate, ping, camera
 * switch) as JSON text over a secure WebSocket, and hands each incoming JSON object to the
 * listener. Outgoing text moves in three stages: the send overloads append to toSendData, a
 * main-looper runnable moves the oldest entry into sendChannel every 100 ms, and the session loop
 * in connect writes it as a text frame. The same loop polls for incoming frames. login must run
 * before any sender that reads receiverId, and reconnect swaps in a new client and session while
 * keeping whatever is still waiting in sendChannel.
 */
package me.surrogate.app.activities.VideoConnection.helpers

import android.os.Handler
import android.os.Looper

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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

import org.json.JSONException
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

import me.surrogate.app.helpers.Configuration

import kotlin.coroutines.CoroutineContext

@KtorExperimentalAPI
class SignalingService(val listener: SignalingServiceListener) : CoroutineScope {
    private val job = SupervisorJob()
    // A relay that can't be reached fails only that connect; the next reconnect tries again.
    override val coroutineContext: CoroutineContext = Dispatchers.IO + job + CoroutineExceptionHandler { _, _ -> }

    /**
     * Unlimited: every message handed over waits in order until a session loop takes it, also
     * while the socket is still connecting or reconnecting.
     */
    val sendChannel = Channel<String>(Channel.UNLIMITED)

    /**
     * Set by login; every sender except login reads it, so calling one of them before login throws
     * on the uninitialized property.
     */
    private lateinit var receiverId: String

    /**
     * Staging list of JSON strings, oldest first. For example, three messages added at once reach
     * sendChannel on three consecutive ticks, about 200 ms apart from first to last.
     */
    var toSendData = ArrayList<String>()
    /**
     * Keep-alive of 90 000 ms and 90 connect retries; reconnect builds a client with the same
     * settings.
     */
    var client = HttpClient(CIO) {
        install(WebSockets)
        install(JsonFeature) {
            serializer = GsonSerializer()
        }
        engine {
            endpoint.keepAliveTime = 90_000
            endpoint.connectRetryAttempts = 90
        }
    }

    lateinit var handlerSendData : Handler
    private lateinit var runnableSendData: Runnable

    init {
        connect()
        handlerSendData = Handler(Looper.getMainLooper())
        runnableSendData = object : Runnable {
            override fun run() {
                // Moves at most one message per run, then reposts itself, so the pump keeps
                // running until closeEvents removes it.
                if (toSendData.size > 0) {
                    // The channel is unlimited, so this send doesn't suspend and runBlocking
                    // returns at once.
                    runBlocking {
                        sendChannel.send(toSendData[0])
                        // Removed only after the send, so an entry leaves the list once it is in
                        // the channel.
                        toSendData.removeAt(0)
                    }
                }
                handlerSendData.postDelayed(this, 100)
            }
        }
        handlerSendData.post(runnableSendData)
    }

    private fun connect() = launch {
        client.wss(host = Configuration.WSS_SERVER_IP, port = 9090, path = "/") { // this: DefaultClientWebSocketSession
            // Messages handed over before this session opened go out first, in order.
            try {
                sendChannel.poll()?.let {
                    outgoing.send(Frame.Text(it))
                }
                // Neither poll suspends, so each pass handles at most one incoming and one
                // outgoing message. Frames that aren't text become null through the safe cast and
                // are dropped.
                while (true) {
                    val othersMessage = incoming.poll() as? Frame.Text

                    if (othersMessage != null) {
                        // Text that isn't a JSON object, or lacks a key the listener reads, is
                        // skipped.
                        try {
                            val message = JSONObject(othersMessage.readText())
                            listener.onMessageReceived(message)
                        } catch (e: JSONException) {
                        }
                    }

                    sendChannel.poll()?.let {
                        outgoing.send(Frame.Text(it))
                    }
                }
            } catch (e: Throwable) {
                // Any other failure ends the session silently
            }
        }
    }

    /**
     * Cancelling the old client's context ends its session. Messages it hasn't yet polled stay in
     * the shared sendChannel for the new session.
     */
    fun reconnect() {
        client.coroutineContext.cancel()
        client = HttpClient(CIO) {
            install(WebSockets)
            install(JsonFeature) {
                serializer = GsonSerializer()
            }
            engine {
                endpoint.keepAliveTime = 90_000
                endpoint.connectRetryAttempts = 90
            }
        }
        connect()
    }

    /**
     * Returns ArrayList.add's result, which is always true; the message is only staged here, not
     * yet sent.
     */
    fun send(data: JsonObject): Boolean = runBlocking {
        toSendData.add(data.toString())
    }

    fun send(data: JSONObject): Boolean = runBlocking {
        toSendData.add(data.toString())
    }

    fun sendPing(content: String) {
        val messagePing = JSONObject()
        messagePing.put("type", "ping")
        messagePing.put("content", content)
        messagePing.put("name", receiverId)
        send(messagePing)
    }

    /**
     * With a null candidate, each put gets a null value and leaves its key out, so content goes
     * out as an empty object.
     */
    fun sendIceCandidate(candidate: IceCandidate?) {
        val message = JSONObject()

        val content = JSONObject()
        content.put("candidate", candidate?.sdp)
        content.put("sdpMid", candidate?.sdpMid)
        content.put("sdpMLineIndex", candidate?.sdpMLineIndex)

        message.put("type", "candidate")
        message.put("candidate", content)
        message.put("name", receiverId)
        send(message)
    }

    fun sendOffer(offer: SessionDescription?) {
        val message = JSONObject()

        val content = JSONObject()
        content.put("type", "offer")
        content.put("sdp", offer?.description)

        message.put("type", "offer")
        message.put("offer", content)
        message.put("name", receiverId)
        send(message)
    }

    fun sendAnswer(answer: SessionDescription?) {
        val message = JSONObject()

        val content = JSONObject()
        content.put("type", "answer")
        content.put("sdp", answer?.description)

        message.put("type", "answer")
        message.put("answer", content)
        message.put("name", receiverId)
        send(message)
    }

    /**
     * A null userId is sent as the text "null". receiverId is assigned after sending, so the login
     * message itself never carries it.
     */
    fun login(userId: Any?, otherUserId: String) {
        val message = JsonObject()
        message.addProperty("type", "login")
        message.addProperty("name", userId.toString())
        send(message)

        this.receiverId = otherUserId
    }

    fun switchCamera(isFrontCamera: Boolean) {
        val message = JSONObject()
        message.put("type", "switch_camera")
        message.put("value", isFrontCamera)
        message.put("name", receiverId)
        send(message)
    }

    /**
     * Entries still in toSendData are never sent once the pump is removed.
     */
    fun closeEvents() {
        handlerSendData.removeCallbacks(runnableSendData)

        client.coroutineContext.cancel()
        client.close()
    }
}
