/*
 * Wraps a single User read from the JSON key "user".
 */
package me.surrogate.app.api.models

import com.google.gson.annotations.SerializedName

import me.surrogate.app.api.ApiClient

data class MyAccount(

    @SerializedName("user")
    var user: User = User()

) : ApiClient.JSONConvertable
