/*
 * Maps a reply's status and Connection by Gson name; absent keys keep the defaults, while an
 * explicit null clears connection.
 */
package me.surrogate.app.api.models

import com.google.gson.annotations.SerializedName

import me.surrogate.app.api.ApiClient

data class ApiConnectionCurrentResponse(
    @SerializedName("status")
    var status: String = "",

    @SerializedName("connection")
    var connection: Connection? = Connection()

) : ApiClient.JSONConvertable
