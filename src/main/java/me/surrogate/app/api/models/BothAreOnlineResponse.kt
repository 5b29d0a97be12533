package me.surrogate.app.api.models

import com.google.gson.annotations.SerializedName

import me.surrogate.app.api.ApiClient

/**
 * Holds a status and a Double price; an absent price reads 0.0, the same as a real zero.
 */
data class BothAreOnlineResponse(
    @SerializedName("status")
    var status: String = "",

    @SerializedName("price")
    var price: Double = 0.0

) : ApiClient.JSONConvertable
