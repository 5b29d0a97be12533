/*
 * Models a chat response with a status string and one ChatMessageData, each defaulting to an empty
 * value.
 */
package me.surrogate.app.api.models

import com.google.gson.annotations.SerializedName

import me.surrogate.app.api.ApiClient

data class ChatMessageResponse(
    @SerializedName("status")
    var status: String = "",
    @SerializedName("chat")
    var chat: ChatMessageData = ChatMessageData()
) : ApiClient.JSONConvertable
