/*
 * Holds one transaction history entry decoded from API JSON, with each property bound to its
 * snake_case key through @SerializedName. Money amounts such as value, tip, provisionValue and
 * promoCoin are plain Doubles. Times (createdAt, connectionTime, ago) and status stay unparsed
 * strings.
 */
package me.surrogate.app.api.models

import com.google.gson.annotations.SerializedName
import me.surrogate.app.api.ApiClient

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor. Gson can build
 * the object through it, and any key missing from the response keeps its default: an empty string,
 * 0.0, false or a default User or Connection.
 */
data class TransactionHistory(
        @SerializedName("id")
        var id: String = "",
        @SerializedName("value")
        var value: Double = 0.0,
        @SerializedName("negotiation_value")
        var negotiationValue: Double = 0.0,
        @SerializedName("tip")
        var tip: Double = 0.0,
        @SerializedName("user")
        var user: User = User(),
        @SerializedName("sender")
        var sender: User = User(),
        @SerializedName("created_at")
        var createdAt: String = "",
        @SerializedName("connection")
        var connection: Connection = Connection(),
        @SerializedName("status")
        var status: String = "",
        @SerializedName("hash")
        var hash: String = "",
        @SerializedName("provision_value")
        var provisionValue: Double = 0.0,
        @SerializedName("connection_time")
        var connectionTime: String = "",
        @SerializedName("ago")
        var ago: String = "",
        @SerializedName("is_read")
        var isRead: Boolean = false,
        @SerializedName("is_from_transaction")
        var isFromTransaction: Boolean = false,
        @SerializedName("is_from_verification")
        var isFromVerification: Boolean = false,
        @SerializedName("connection_type")
        var connectionType: String = "",
        @SerializedName("tip_provision_value")
        var tipProvisionValue: Double = 0.0,
        @SerializedName("is_send_cash")
        var isSendCash: Boolean = false,
        @SerializedName("is_receive_cash")
        var isReceiveCash: Boolean = false,
        @SerializedName("cash_receiver")
        var cashReceiver: User = User(),
        @SerializedName("promo_coin")
        var promoCoin: Double = 0.0
):ApiClient.JSONConvertable
