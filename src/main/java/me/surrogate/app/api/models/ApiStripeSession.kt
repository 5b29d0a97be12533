/*
 * Holds a session's id and payment_intent strings, both staying empty when the reply omits them.
 */
package me.surrogate.app.api.models

import com.google.gson.annotations.SerializedName

import me.surrogate.app.api.ApiClient

data class ApiStripeSession(
    @SerializedName("id")
    var id: String = "",

    @SerializedName("payment_intent")
    var paymentIntent: String = ""

) : ApiClient.JSONConvertable
