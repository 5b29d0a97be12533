/*
 * Keeps a secure WebSocket session open to a relay for the signed-in user and moves chat messages
 * both ways. Construction starts the first session on the IO dispatcher. Outgoing strings wait in
 * sendChannel, and the session loop sends them one at a time. Incoming text frames are read as
 * JSON: "send-message" data goes to the listener, and "connected" queues a login. sendMessage
 * posts to the REST API first, and its callback queues the socket copy built from the server's
 * reply. reconnect swaps in a new client and session and queues another login.
 */
package me.surrogate.app.helpers

import android.content.Context
import android.provider.Settings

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

import kotlin.coroutines.CoroutineContext
import kotlin.random.Random

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel

import me.surrogate.app.api.ApiClient

import org.json.JSONException
import org.json.JSONObject

/**
 * loggedInUser is sent as both the login name and the sender id; token goes into every message
 * payload.
 */
@KtorExperimentalAPI
class MessengerService(
    internal val listener: MessengerServiceListener,
    private val context: Context,
    private val loggedInUser: Int,
    private val token: String
) : CoroutineScope {
    /**
     * Replaced by reconnect; a session uses the client held when connect ran.
     */
    var client = createClient()
    /**
     * A SupervisorJob, so a failed session coroutine does not cancel this scope or later sessions.
     */
    private val job: CompletableJob = SupervisorJob()
    /**
     * Holds 62 characters (26 lower case, 26 upper case, 10 digits) for chr4.
     */
    private val charPool: List<Char> = ('a'..'z') + ('A'..'Z') + ('0'..'9')

    // A relay that can't be reached fails only that connect; the next reconnect tries again.
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job + CoroutineExceptionHandler { _, _ -> }

    /**
     * Unlimited, so every send waits in order until a session loop takes it, also while the socket
     * is still connecting or reconnecting.
     */
    internal val sendChannel = Channel<String>(Channel.UNLIMITED)

    init {
        connect()
    }

    private fun createClient() = HttpClient(CIO) {
        install(WebSockets)
        install(JsonFeature) {
            serializer = GsonSerializer()
        }
        engine {
            // Milliseconds, so idle pooled connections are kept for 30 seconds.
            endpoint.keepAliveTime = 30000
            endpoint.connectRetryAttempts = 30
        }
    }

    /**
     * Returns at once; the launched coroutine lives as long as its session loop.
     */
    private fun connect() = launch {
        client.wss(
            host = Configuration.WSS_SERVER_IP,
            port = 9098,
            path = "/"
        ) {
            try {
                // This sends the first value already waiting, such as a login queued before the
                // socket was up.
                sendChannel.poll()?.let { outgoing.send(Frame.Text(it)) }
            } catch (e: Throwable) {
                return@wss
            }

            // Both directions are polled without suspending. A text frame that isn't a JSON object
            // with a type is skipped; any other exception, such as a closed socket, ends this
            // session through return@wss.
            while (true) {
                try {
                    // poll returns null when no frame is waiting, so the loop goes straight on to
                    // the send step.
                    when (val frame = incoming.poll()) {
                        is Frame.Text -> {
                            val jsonData = JSONObject(frame.readText())
                            // getString throws if "type" is absent, which skips the frame.
                            // Unrecognised types are ignored.
                            when (jsonData.getString("type")) {
                                "send-message" -> listener.onMessengerMessageReceived(jsonData.get("data"))
                                "login" -> {
                                }
                                "connected" -> {
                                    // Only queues the login; the loop sends it on a later pass,
                                    // after any values already waiting.
                                    doLogin()
                                }
                            }
                        }
                    }
                    // At most one queued value leaves per pass, so a backlog drains one value per
                    // iteration in order.
                    sendChannel.poll()?.let { outgoing.send(Frame.Text(it)) }
                } catch (e: JSONException) {
                } catch (e: Throwable) {
                    return@wss
                }
            }
        }
    }

    /**
     * Cancelling the old client's context ends its session. The login is queued before the new
     * session starts, so it waits behind any unsent values.
     */
    fun reconnect() {
        client.coroutineContext.cancel()
        client = createClient()
        connect()
        doLogin()
    }

    /**
     * If reading ANDROID_ID throws SecurityException, nothing is queued and no login is sent.
     */
    internal fun doLogin() {
        try {
            val jsonObject = JSONObject()
            jsonObject.put("type", "login")
            jsonObject.put("name", loggedInUser)
            jsonObject.put(
                "deviceId",
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            )
            send(jsonObject)
        } catch (ex: SecurityException) {

        }
    }

    @Throws(InterruptedException::class)
    fun send(data: JsonObject) {
        // A send to an unlimited channel never suspends, so runBlocking returns promptly. An unsent
        // earlier value keeps its place.
        runBlocking { sendChannel.send(data.toString()) }
    }

    fun send(data: JSONObject) {
        runBlocking { sendChannel.send(data.toString()) }
    }

    /**
     * The room is "global_" plus the receiver, so receiverId 7 gives "global_7".
     */
    fun sendMessage(receiverId: Int, content: String, messageType: String = "chat-message", value: Double = 0.0) {
        val timeToken = System.currentTimeMillis()
        val jsonObject = JSONObject()
        // Only the socket payload carries "Bearer "; the REST body sends the raw token.
        // Both payloads share timeToken.
        jsonObject.put("room", "global_$receiverId")
        jsonObject.put("type", messageType)
        jsonObject.put("sender", loggedInUser)
        jsonObject.put("senderId", loggedInUser)
        jsonObject.put("message", content)
        jsonObject.put("token", "Bearer $token")
        jsonObject.put("receiver", receiverId)
        jsonObject.put("time_token", timeToken)
        jsonObject.put("push", 0)

        val postData = JSONObject()
        postData.put("receiver", receiverId)
        postData.put("sender", loggedInUser)
        postData.put("content", content)
        postData.put("token", token)
        postData.put("surrogation_type", JSONObject.NULL)
        postData.put("is_read", true)
        postData.put("type", messageType)
        postData.put("value", 0)
        postData.put("mime_type", JSONObject.NULL)
        postData.put("time_token", timeToken)

        // Only a positive value replaces the 0 default: 2.5 is posted as 2.5, while 0.0 or -1.0
        // stays 0.
        if (value>.0) {
            postData.put("value", value)
        }

        ApiClient(context).postSendMessage(receiverId, postData) { data, message ->
            jsonObject.put("value", data?.value)
            jsonObject.put("content", data?.content)
            jsonObject.put("time_token", data?.timeToken)
            jsonObject.put("system_date", data?.systemDate)
            jsonObject.put("systemDateFull", data?.systemDateFull)
            jsonObject.put("time", data?.time)
            jsonObject.put("received_by_server", data?.receivedByServer)
            jsonObject.put("received_by_app", data?.receivedByApp)
            jsonObject.put("received_by_user", data?.receivedByUser)
            jsonObject.put("mime_type", data?.mimeType)
            jsonObject.put("dateTime", data?.dateTime)
            jsonObject.put("date_long", data?.dateLong)
            jsonObject.put("date", data?.date)
            jsonObject.put("id", data?.id)
            // token and room are dropped before the message is wrapped as "send-message" and
            // queued.
            jsonObject.remove("token")
            jsonObject.remove("room")
            val jsonObjectOuter = JSONObject()
            jsonObjectOuter.put("type", "send-message")
            jsonObjectOuter.put("data", jsonObject)
            send(jsonObjectOuter)
        }
    }

    /**
     * Each of the four characters is drawn separately, giving 62^4 possible strings.
     */
    private fun chr4() : String = (1..4)
        .map { Random.nextInt(0, charPool.size) }
        .map(charPool::get).joinToString("");

    private fun uniqueID() : String {
        // Builds the current milliseconds followed by groups of 8, 4, 4, 4 and 12 random
        // characters, all joined by hyphens.
        return System.currentTimeMillis().toString() +
                '-' +
                chr4() +
                chr4() +
                '-' +
                chr4() +
                '-' +
                chr4() +
                '-' +
                chr4() +
                '-' +
                chr4() +
                chr4() +
                chr4()
    }

    fun closeEvents() {
        // Cancelling the context ends the running session, and close then releases the engine.
        client.coroutineContext.cancel()
        client.close()
    }
}
