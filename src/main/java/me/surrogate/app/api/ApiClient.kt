/*
 * Sends HTTP requests described by ApiRoute objects through Volley and turns the answers into
 * Gson-parsed model objects for callers. Each public method builds a route and hands it to
 * performRequest, which puts a JsonObjectRequest on one queue shared by the whole process. The
 * success and error listeners both lead to handle, which wraps the raw text in an ApiResponse and
 * passes its success flag and the response to the caller's callback. The public methods then
 * either parse response.json into a model and pass an empty message, or pass null with
 * response.message. The queue is built lazily under a lock on the companion object.
 */
package me.surrogate.app.api

import android.content.Context

import com.android.volley.AuthFailureError
import com.android.volley.Cache
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Network
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.DiskBasedCache
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.JsonObjectRequest
import com.google.gson.Gson

import kotlin.text.Charsets

import me.surrogate.app.api.models.ApiConnectionCurrentResponse
import me.surrogate.app.api.models.ApiPrepareStripeSessionResponse
import me.surrogate.app.api.models.ApiSendCashResponse
import me.surrogate.app.api.models.ApiStandardResponse
import me.surrogate.app.api.models.BothAreOnlineResponse
import me.surrogate.app.api.models.ChatMessageData
import me.surrogate.app.api.models.ChatMessageResponse
import me.surrogate.app.api.models.LatestTransactionHistoryResponse
import me.surrogate.app.api.models.MyAccount
import me.surrogate.app.api.models.User
import me.surrogate.app.api.models.WalletResponse

import org.json.JSONObject

/**
 * ctx supplies the cache directory for the shared queue and is passed to every route.
 */
class ApiClient(private val ctx: Context) {
    /**
     * Implementers get a default toJSON that serializes the object's own fields with a fresh Gson
     * instance.
     */
    interface JSONConvertable {
        fun toJSON(): String = Gson().toJson(this)
    }

    /**
     * The function must be inline so that T can be reified, which makes T::class.java available at
     * runtime; for example, "{...}".toObject<X>() parses into X.
     */
    inline fun <reified T: JSONConvertable> String.toObject()
            = Gson().fromJson(this, T::class.java)

    /**
     * Runs asynchronously and returns at once; completion is called later from Volley's listeners,
     * which by default run on the main thread.
     */
    private fun performRequest(route: ApiRoute, completion: ((Boolean, ApiResponse) -> Unit)) {
        // The request is an anonymous subclass so that the route can supply its own headers; the
        // body is route.params.
        val jsonRequest = object : JsonObjectRequest(
            route.httpMethod,
            route.url,
            route.params,
            Response.Listener { onResponse(it, completion) },
            Response.ErrorListener { onError(it, completion) }
        ){
            // Replaces Volley's default empty header map with the route's headers on every
            // request.
            override fun getHeaders(): MutableMap<String, String> {
                return route.headers
            }
        }

        // Volley's backoff grows the timeout by timeout × multiplier, so with one retry and 1f a
        // route timeout of 10000 ms is followed by a retry allowed 20000 ms.
        jsonRequest.retryPolicy = DefaultRetryPolicy(route.timeOut, 1, 1f)

        getRequestQueue().add(jsonRequest)
    }

    /**
     * Converts both HTTP error responses and transport failures into the same text-based path as
     * successes.
     */
    private fun onError(error: VolleyError, completion: ((Boolean, ApiResponse) -> Unit)) {
        error.printStackTrace()
        // For errors such as timeouts or no connection, networkResponse is null and there is no
        // body to read. When the server did answer, its body (often JSON with a message) is passed
        // on so that ApiResponse can read it.
        if (error.networkResponse != null && error.networkResponse.data != null) {
            handle(String(error.networkResponse.data, Charsets.UTF_8), completion)
        }
        else {
            // Without a body, the caller receives one of the fixed English messages below in place
            // of a server message.
            handle(getStringError(error), completion)
        }
    }

    private fun onResponse(response: JSONObject, completion: ((Boolean, ApiResponse) -> Unit)) {
        handle(response.toString(), completion)
    }

    /**
     * Both success and failure end up here, so the reported flag comes from how ApiResponse reads
     * the text, not from which Volley listener fired. A 200 reply that ApiResponse marks as failed
     * is reported as a failure.
     */
    private fun handle(response: String, completion: ((Boolean, ApiResponse) -> Unit)) {
        val apiResponse = ApiResponse(response)
        completion(apiResponse.success, apiResponse)
    }

    private fun getStringError (volleyError: VolleyError): String {
        // The order of these branches matters. NoConnectionError is a subclass of NetworkError, so
        // it has to be tested first, or it would get the generic network message.
        return when (volleyError) {
            is TimeoutError -> "The conection timed out."
            is NoConnectionError -> "The conection couldn´t be established."
            is AuthFailureError -> "There was an authentication failure in your request."
            is ServerError -> "Error while prosessing the server response."
            is NetworkError -> "Network error, please verify your conection."
            is ParseError -> "Error while prosessing the server response."
            else -> "Internet error"
        }
    }

    /**
     * Builds and starts one queue, with its own disk cache and network stack, on the first call;
     * every client shares it after that.
     */
    private fun getRequestQueue (): RequestQueue = synchronized(ApiClient) {
        // Returns the queue built by an earlier call. The lock prevents two threads from building
        // and starting two queues at the same time.
        sharedQueue?.let { return it }
        // The cache lives under the cache directory of whichever client's context makes the first
        // call.
        val cache: Cache = DiskBasedCache(ctx.cacheDir, 20 * 1024 * 1024) // 20MB
        val network: Network = BasicNetwork(HurlStack())
        val requestQueue = RequestQueue(cache, network)
        // start launches Volley's cache and network dispatcher threads. Without it, queued
        // requests would never be sent.
        requestQueue.start()

        // This sets a JVM-wide system property, so it affects every HttpURLConnection in the
        // process, not only this queue.
        System.setProperty("http.keepAlive", "false")
        sharedQueue = requestQueue
        return requestQueue
    }

    /**
     * The success body is parsed directly as a User. On failure, the callback receives null and
     * the server's or fallback message.
     */
    fun loginUser (email: String, password: String, completion: (User?, String) -> Unit) {
        performRequest(ApiRoute.Login(email, password, ctx)) { success, response ->
            if (success) {
                val me: User = Gson().fromJson(response.json, User::class.java)
                completion(me, "")
            }
            else {
                completion(null, response.message)
            }
        }
    }

    /**
     * The body nests the user inside a MyAccount wrapper, and only its user field is passed on.
     */
    fun getMyAccount (completion: (User?, String) -> Unit) {
        performRequest(ApiRoute.GetMyAccount(ctx)) { success, response ->
            if (success) {
                val me: MyAccount = Gson().fromJson(response.json, MyAccount::class.java)
                completion(me.user, "")
            }
            else {
                completion(null, response.message)
            }
        }
    }

    /**
     * Returns the whole parsed LatestTransactionHistoryResponse.
     */
    fun getLatestHistoryTransaction (completion: (LatestTransactionHistoryResponse?, String) -> Unit) {
        performRequest(ApiRoute.GetLatestHistoryTransaction(ctx)) { success, response ->
            if (success) {
                val result: LatestTransactionHistoryResponse = Gson().fromJson(response.json, LatestTransactionHistoryResponse::class.java)
                completion(result, "")
            }
            else {
                completion(null, response.message)
            }
        }
    }

    /**
     * A profile uses the same MyAccount wrapper shape as the caller's own account, so the same
     * unwrap step is applied.
     */
    fun getUserProfile (id: Int, completion: (User?, String) -> Unit) {
        performRequest(ApiRoute.GetUserProfile(id, ctx)) { success, response ->
            if (success) {
                val result: MyAccount = Gson().fromJson(response.json, MyAccount::class.java)
                completion(result.user, "")
            }
            else {
                completion(null, response.message)
            }
        }
    }

    /**
     * Returns the whole parsed WalletResponse.
     */
    fun getWallet (completion: (WalletResponse?, String) -> Unit) {
        performRequest(ApiRoute.GetWallet(ctx)) { success, response ->
            if (success) {
                val result: WalletResponse = Gson().fromJson(response.json, WalletResponse::class.java)
                completion(result, "")
            }
            else {
                completion(null, response.message)
            }
        }
    }

    /**
     * content is passed as-is into the route, and only the chat field of the parsed reply is
     * returned.
     */
    fun postSendMessage (receiverId: Int, content: JSONObject, completion: (ChatMessageData?, String) -> Unit) {
        performRequest(ApiRoute.PostChatMessage(receiverId, content, ctx)) { success, response ->
            if (success) {
                val result: ChatMessageResponse = Gson().fromJson(response.json, ChatMessageResponse::class.java)
                completion(result.chat, "")
            }
            else {
                completion(null, response.message)
            }
        }
    }

    /**
     * Reports the server's ApiStandardResponse on success.
     */
    fun postSendPendingIncomingConnectionCancel (userId: Int, completion: (ApiStandardResponse?, String) -> Unit) {
        performRequest(ApiRoute.PostSetPendingIncomingConnectionCancel(userId, ctx)) { success, response ->
            if (success) {
                val result: ApiStandardResponse = Gson().fromJson(response.json, ApiStandardResponse::class.java)
                completion(result, "")
            }
            else {
                completion(null, response.message)
            }
        }
    }

    /**
     * Takes the same arguments as the reverted variant below; only the route differs.
     */
    fun postSaveConnectionCanceled (senderId: Int, userId: Int, connectionType: String, completion: (ApiStandardResponse?, String) -> Unit) {
        performRequest(ApiRoute.PostSaveConnectionCanceled(senderId, userId, connectionType, ctx)) { success, response ->
            if (success) {
                val result: ApiStandardResponse = Gson().fromJson(response.json, ApiStandardResponse::class.java)
                completion(result, "")
            }
            else {
                completion(null, response.message)
            }
        }
    }

    /**
     * Mirrors postSaveConnectionCanceled, with the same parameters and result type, through the
     * reverting route.
     */
    fun postSaveConnectionCanceledReverted (senderId: Int, userId: Int, connectionType: String, completion: (ApiStandardResponse?, String) -> Unit) {
        performRequest(ApiRoute.PostSaveConnectionCanceledReverted(senderId, userId, connectionType, ctx)) { success, response ->
            if (success) {
                val result: ApiStandardResponse = Gson().fromJson(response.json, ApiStandardResponse::class.java)
                completion(result, "")
            }
            else {
                completion(null, response.message)
            }
        }
    }

    /**
     * Reports the server's ApiStandardResponse on success.
     */
    fun postDisconnectCheck (userId: Int, completion: (ApiStandardResponse?, String) -> Unit) {
        performRequest(ApiRoute.PostDisconnectCheck(userId, ctx)) { success, response ->
            if (success) {
                val result: ApiStandardResponse = Gson().fromJson(response.json, ApiStandardResponse::class.java)
                completion(result, "")
            }
            else {
                completion(null, response.message)
            }
        }
    }

    /**
     * Sends both user ids in one request and returns the parsed BothAreOnlineResponse.
     */
    fun postBothAreOnline (userId1: Int, userId2: Int, completion: (BothAreOnlineResponse?, String) -> Unit) {
        performRequest(ApiRoute.PostBothAreOnline(userId1, userId2, ctx)) { success, response ->
            if (success) {
                val result: BothAreOnlineResponse = Gson().fromJson(response.json, BothAreOnlineResponse::class.java)
                completion(result, "")
            }
            else {
                completion(null, response.message)
            }
        }
    }

    /**
     * id is a string transaction id, and tip is passed to the route as a Double.
     */
    fun postTipForLastTransaction (id:String, tip:Double, completion: (ApiStandardResponse?, String) -> Unit) {
        performRequest(ApiRoute.PostTipForLastTransaction(id, tip, ctx)) { success, response ->
            if (success) {
                val result: ApiStandardResponse = Gson().fromJson(response.json, ApiStandardResponse::class.java)
                completion(result, "")
            }
            else {
                completion(null, response.message)
            }
        }
    }

    /**
     * Sends stars together with the user and transaction ids, and returns the standard response.
     */
    fun postSendRating (userId: Int, stars: Int, transactionId: String, completion: (ApiStandardResponse?, String) -> Unit) {
        performRequest(ApiRoute.PostSendRating(userId, stars, transactionId, ctx)) { success, response ->
            if (success) {
                val result: ApiStandardResponse = Gson().fromJson(response.json, ApiStandardResponse::class.java)
                completion(result, "")
            }
            else {
                completion(null, response.message)
            }
        }
    }

    /**
     * On success, returns the parsed ApiSendCashResponse.
     */
    fun postSendCashToUser (userId: Int, value: Double, completion: (ApiSendCashResponse?, String) -> Unit) {
        performRequest(ApiRoute.PostSendCashToUser(userId, value, ctx)) { success, response ->
            if (success) {
                val result: ApiSendCashResponse = Gson().fromJson(response.json, ApiSendCashResponse::class.java)
                completion(result, "")
            }
            else {
                completion(null, response.message)
            }
        }
    }

    /**
     * On success, returns the server's ApiPrepareStripeSessionResponse for the amount given.
     */
    fun postPrepareAddMoneyWithStripeSession (value: Double, completion: (ApiPrepareStripeSessionResponse?, String) -> Unit) {
        performRequest(ApiRoute.PostPrepareAddMoneyWithStripeSession(value, ctx)) { success, response ->
            if (success) {
                val result: ApiPrepareStripeSessionResponse = Gson().fromJson(response.json, ApiPrepareStripeSessionResponse::class.java)
                completion(result, "")
            }
            else {
                completion(null, response.message)
            }
        }
    }

    /**
     * On success, returns the parsed ApiConnectionCurrentResponse for that user.
     */
    fun getConnectionCurrent (userId: Int, completion: (ApiConnectionCurrentResponse?, String) -> Unit) {
        performRequest(ApiRoute.GetConnectionCurrent(userId, ctx)) { success, response ->
            if (success) {
                val result: ApiConnectionCurrentResponse = Gson().fromJson(response.json, ApiConnectionCurrentResponse::class.java)
                completion(result, "")
            }
            else {
                completion(null, response.message)
            }
        }
    }

    /**
     * status is sent as a plain string, and the standard response is returned.
     */
    fun putUserStatus (status: String, completion: (ApiStandardResponse?, String) -> Unit) {
        performRequest(ApiRoute.PutUserStatus(status, ctx)) { success, response ->
            if (success) {
                val result: ApiStandardResponse = Gson().fromJson(response.json, ApiStandardResponse::class.java)
                completion(result, "")
            }
            else {
                completion(null, response.message)
            }
        }
    }

    /**
     * The companion object is also the lock used in getRequestQueue, and sharedQueue is read and
     * written only inside that lock.
     */
    companion object {
        /**
         * Stays null until the first request, and from then on holds the one started queue that
         * every ApiClient instance uses.
         */
        private var sharedQueue: RequestQueue? = null
    }
}
