/*
 * Holds a wallet's balances as mapped to and from JSON by Gson.
 */
package me.surrogate.app.api.models

import com.google.gson.annotations.SerializedName

import me.surrogate.app.api.ApiClient

/**
 * Each amount defaults to 0.0 when its key is absent.
 */
data class Wallet constructor(
        @SerializedName("value")
        var value: Double = 0.0,
        @SerializedName("value_promo")
        var valuePromo: Double = 0.0,
        @SerializedName("promo_coins")
        var promoCoins: Double = 0.0
) : ApiClient.JSONConvertable
