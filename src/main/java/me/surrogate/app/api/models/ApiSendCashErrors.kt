/*
 * Holds the one value string of a send-cash errors object, empty when absent.
 */
package me.surrogate.app.api.models

import com.google.gson.annotations.SerializedName

import me.surrogate.app.api.ApiClient

data class ApiSendCashErrors(
    @SerializedName("value")
    var value: String = ""

) : ApiClient.JSONConvertable
