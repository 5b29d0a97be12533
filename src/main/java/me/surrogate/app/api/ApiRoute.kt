/*
 * Describes each backend endpoint as a case of a sealed class, and turns the case's constructor
 * fields into everything needed for an HTTP call. A caller creates one case, then reads
 * httpMethod, url, params, headers and timeOut to build a Volley request. The base URL and bearer
 * token are read from Configuration each time the properties are accessed, so they reflect the
 * values current at that moment. httpMethod and url match on every subclass with no fallback
 * branch, so a new case will not compile until both are extended, while params falls back to an
 * empty body.
 */
package me.surrogate.app.api

import android.content.Context

import com.android.volley.Request

import me.surrogate.app.helpers.Configuration

import org.json.JSONObject

sealed class ApiRoute {

    /**
     * Maps each case to a Volley method constant; PostDisconnectCheck and
     * PostSetPendingIncomingConnectionCancel are POSTs whose body ends up empty through the
     * fallback branch in params.
     */
    val httpMethod: Int
        get() = when (this) {
            is Login,
            is PostChatMessage,
            is PostSetPendingIncomingConnectionCancel,
            is PostSaveConnectionCanceled,
            is PostSaveConnectionCanceledReverted,
            is PostDisconnectCheck,
            is PostBothAreOnline,
            is PostTipForLastTransaction,
            is PostSendRating,
            is PostSendCashToUser -> Request.Method.POST
            is GetMyAccount,
            is GetUserProfile,
            is GetLatestHistoryTransaction,
            is GetWallet -> Request.Method.GET
            is PostPrepareAddMoneyWithStripeSession -> Request.Method.POST
            is GetConnectionCurrent -> Request.Method.GET
            is PutUserStatus -> Request.Method.PUT
        }

    val baseUrl: String
        get() = Configuration.API_URL

    /**
     * Builds a fresh JSON body on every read; GET routes and the routes not listed fall back to an
     * empty object. PostChatMessage sends the caller's own JSONObject unchanged, and the two
     * connection-cancel routes send identical bodies, differing only in their url.
     */
    val params: JSONObject
        get() = when (this) {
            is Login -> JSONObject()
                .put("login", email)
                .put("password", password)
            is PostChatMessage -> content
            is PostSaveConnectionCanceled -> JSONObject()
                .put("sender", senderId)
                .put("user", userId)
                .put("type", "connection-cancel")
            is PostSaveConnectionCanceledReverted -> JSONObject()
                .put("sender", senderId)
                .put("user", userId)
                .put("type", "connection-cancel")
            is PostBothAreOnline -> JSONObject()
                .put("user1", this.userId1)
                .put("user2", this.userId2)
            is PostTipForLastTransaction -> JSONObject()
                .put("tip", tip)
            is PostSendRating -> JSONObject()
                .put("stars", this.stars)
            is PostSendCashToUser -> JSONObject()
                .put("value", value)
            is PostPrepareAddMoneyWithStripeSession -> JSONObject()
                .put("value", value)
            is PutUserStatus -> JSONObject()
                .put("user_status", status)
            else -> JSONObject()
        }

    /**
     * A single value shared by every route, never varied per case.
     */
    val timeOut: Int = 3_000

    /**
     * The email is sent under the key "login". Every case carries a ctx, but none of the
     * properties here read it.
     */
    data class Login(var email: String, var password: String, var ctx: Context) : ApiRoute()

    data class PostChatMessage(var receiverId: Int, var content: JSONObject, var ctx: Context) :
        ApiRoute()

    data class GetMyAccount(var ctx: Context) : ApiRoute()

    data class GetLatestHistoryTransaction(var ctx: Context) : ApiRoute()

    data class GetUserProfile(var id: Int, var ctx: Context) : ApiRoute()

    data class GetWallet(var ctx: Context) : ApiRoute()

    data class GetConnectionCurrent(var userId: Int, var ctx: Context) : ApiRoute()

    data class PostDisconnectCheck(var userId: Int, var ctx: Context) : ApiRoute()

    data class PostSetPendingIncomingConnectionCancel(var userId: Int, var ctx: Context) :
        ApiRoute()

    /**
     * connectionType only reaches the query string of the url, while the body's "type" is always
     * the fixed "connection-cancel".
     */
    data class PostSaveConnectionCanceled(
        var senderId: Int,
        var userId: Int,
        var connectionType: String,
        var ctx: Context
    ) : ApiRoute()

    data class PostSaveConnectionCanceledReverted(
        var senderId: Int,
        var userId: Int,
        var connectionType: String,
        var ctx: Context
    ) : ApiRoute()

    data class PostBothAreOnline(var userId1: Int, var userId2: Int, var ctx: Context) : ApiRoute()

    /**
     * id goes into the path and only tip goes into the body.
     */
    data class PostTipForLastTransaction(var id: String, var tip: Double, var ctx: Context) :
        ApiRoute()

    /**
     * userId and transactionId form the path, leaving stars as the only body field.
     */
    data class PostSendRating(
        var userId: Int,
        var stars: Int,
        var transactionId: String,
        var ctx: Context
    ) : ApiRoute()

    data class PostSendCashToUser(var userId: Int, var value: Double, var ctx: Context) :
        ApiRoute()

    data class PostPrepareAddMoneyWithStripeSession(var value: Double, var ctx: Context) :
        ApiRoute()

    data class PutUserStatus(
        var status: String,
        var ctx: Context
    ) : ApiRoute()

    /**
     * Rebuilt on each access, so a token changed in Configuration is picked up by the next request
     * built.
     */
    val headers: HashMap<String, String>
        get() {
            val headers = HashMap<String, String>()
            headers["Accept"] = "application/json"

            // Login is the only case sent without an Authorization header; every other route
            // embeds Configuration.TOKEN as a bearer token.
            if (this !is ApiRoute.Login) {
                headers["Authorization"] = "Bearer ${Configuration.TOKEN}"
            }

            return headers
        }

    val url: String
        get() {
            // Joins the base URL and a per-case path with a slash, e.g. GetUserProfile(id = 7)
            // gives API_URL + "/user/profile/7?expose=finder". Path values such as connectionType
            // are inserted as-is without URL encoding, and trailing slashes like "wallet/" are
            // kept exactly as written.
            return "$baseUrl/" + when (this) {
                is PostChatMessage -> "chat/message/$receiverId"
                is PostDisconnectCheck -> "disconnect/check/$userId"
                is Login -> "account/login"
                is GetMyAccount -> "my-account"
                is GetUserProfile -> "user/profile/$id?expose=finder"
                is PostSetPendingIncomingConnectionCancel -> "user/status/pre-call/cancel/$userId"
                is PostSaveConnectionCanceled -> "user/notification/?connection-type=$connectionType"
                is PostSaveConnectionCanceledReverted -> "user/notification/?reverted=1&connection-type=$connectionType"
                is GetWallet -> "wallet/"
                is GetLatestHistoryTransaction -> "transaction-history/latest"
                is PostBothAreOnline -> "connection/both-online/"
                is PostTipForLastTransaction -> "transaction-history/latest/tip/$id"
                is PostSendRating -> "transaction-history/latest/stars/$userId/$transactionId"
                is PostSendCashToUser -> "wallet/send-cash/$userId"
                is PostPrepareAddMoneyWithStripeSession -> "wallet/prepare-stripe"
                is GetConnectionCurrent -> "connection/current/$userId"
                is PutUserStatus -> "user/status/"
            }
        }
}
