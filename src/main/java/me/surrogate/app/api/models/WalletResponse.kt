/*
 * Wraps a Wallet together with status, bonus flag and day count for Gson parsing.
 */
package me.surrogate.app.api.models

import com.google.gson.annotations.SerializedName

import me.surrogate.app.api.ApiClient

/**
 * The nested wallet defaults to a new Wallet, so it is not null when the "wallet" key is missing.
 */
data class WalletResponse constructor(
        @SerializedName("status")
        var status: String = "",
        @SerializedName("show_bonus_5")
        var showBonus5: Boolean = false,
        @SerializedName("days")
        var days: Int = 0,
        @SerializedName("wallet")
        var wallet: Wallet = Wallet()
) : ApiClient.JSONConvertable
