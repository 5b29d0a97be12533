/*
 * Generic status-and-message reply; message is nullable, so an explicit JSON null replaces its
 * empty default.
 */
package me.surrogate.app.api.models

import com.google.gson.annotations.SerializedName

import me.surrogate.app.api.ApiClient

data class ApiStandardResponse(
    @SerializedName("status")
    var status: String = "",

    @SerializedName("message")
    var message: String? = ""

) : ApiClient.JSONConvertable
