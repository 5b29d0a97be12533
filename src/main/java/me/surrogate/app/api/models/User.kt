/*
 * Gson-mapped user record, marked convertible through ApiClient's JSONConvertable interface.
 */
package me.surrogate.app.api.models

import com.google.gson.annotations.SerializedName

import me.surrogate.app.api.ApiClient

/**
 * SerializedName sets each JSON key, e.g. statusTitle to "status_title"; because every parameter
 * has a default, Kotlin also emits a no-argument constructor, so absent keys keep defaults like id
 * -1.
 */
data class User constructor(
        @SerializedName("id")
        var id: Int = -1,
        @SerializedName("nick")
        var nick: String = "",
        @SerializedName("email")
        var email : String= "",
        @SerializedName("gender")
        var gender : String = "",
        @SerializedName("status")
        var status : String = "",
        @SerializedName("status_title")
        var statusTitle : String = "",
        @SerializedName("price")
        var price: Double = 0.0,
        @SerializedName("price_per_minute")
        var pricePerMinute: Double = 0.0,
        @SerializedName("path")
        var path: String = "",
        @SerializedName("push_image")
        var pushImage: String = ""
) : ApiClient.JSONConvertable
