/*
 * Maps a JSON connection record between two users, a caller and a receiver, onto Kotlin properties
 * through the Gson SerializedName keys.
 */
package me.surrogate.app.api.models

import com.google.gson.annotations.SerializedName

import me.surrogate.app.api.ApiClient

/**
 * Every property has a default, so Kotlin generates a no-argument constructor; timestamps stay as
 * raw strings, and an absent price or negotiation value reads as 0.0.
 */
data class Connection(
    @SerializedName("id")
    var id: String = "",
    @SerializedName("caller")
    var caller: User = User(),
    @SerializedName("receiver")
    var receiver: User = User(),
    @SerializedName("status")
    var status: String = "",
    @SerializedName("started_at")
    var startedAt: String = "",
    @SerializedName("canceled_at")
    var canceledAt: String = "",
    @SerializedName("ended_at")
    var endedAt: String = "",
    @SerializedName("created_at")
    var createdAt: String = "",
    @SerializedName("negotiation_value")
    var negotiationValue: Double = 0.0,
    @SerializedName("hourly_price")
    var hourlyPrice: Double = 0.0,
    @SerializedName("type")
    var type: String = "",
    @SerializedName("from_make_deal")
    var fromMakeDeal: Boolean = false
) : ApiClient.JSONConvertable
