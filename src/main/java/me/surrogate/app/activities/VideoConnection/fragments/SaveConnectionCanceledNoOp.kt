package me.surrogate.app.activities.VideoConnection.fragments

import me.surrogate.app.api.models.ApiStandardResponse

// Ignores the server response to the cancel request
internal object SaveConnectionCanceledNoOp : (ApiStandardResponse?, String) -> Unit {
    /**
     * Both the response and the message are dropped, including on failure.
     */
    override fun invoke(response: ApiStandardResponse?, message: String) {

    }
}
