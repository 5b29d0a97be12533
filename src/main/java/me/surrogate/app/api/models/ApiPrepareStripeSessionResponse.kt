/*
 * Wraps the reply's session object; when the key is absent, an empty ApiStripeSession remains.
 */
package me.surrogate.app.api.models

import com.google.gson.annotations.SerializedName

import me.surrogate.app.api.ApiClient

data class ApiPrepareStripeSessionResponse(
    @SerializedName("session")
    var session: ApiStripeSession = ApiStripeSession()

) : ApiClient.JSONConvertable
