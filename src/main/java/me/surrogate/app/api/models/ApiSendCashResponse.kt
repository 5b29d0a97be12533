/*
 * Maps a send-cash reply's status, Wallet and ApiSendCashErrors; absent keys leave the empty
 * defaults instead of null.
 */
package me.surrogate.app.api.models

import com.google.gson.annotations.SerializedName

import me.surrogate.app.api.ApiClient

data class ApiSendCashResponse(
    @SerializedName("status")
    var status: String = "",

    @SerializedName("wallet")
    var wallet: Wallet? = Wallet(),

    @SerializedName("errors")
    var errors: ApiSendCashErrors? = ApiSendCashErrors()

) : ApiClient.JSONConvertable
