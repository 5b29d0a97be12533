/*
 * Carries a status and message alongside a Connection and a TransactionHistory; both nested
 * objects default to freshly constructed empty instances.
 */
package me.surrogate.app.api.models

import com.google.gson.annotations.SerializedName

import me.surrogate.app.api.ApiClient

data class LatestTransactionHistoryResponse(
    @SerializedName("status")
    var status: String = "",
    @SerializedName("message")
    var message: String = "",
    @SerializedName("connection")
    var connection: Connection = Connection(),
    @SerializedName("transaction")
    var transaction: TransactionHistory = TransactionHistory()
) : ApiClient.JSONConvertable
