/*
 * Holds one chat message as read from JSON by Gson, with each mutable property bound to a fixed
 * JSON key through its SerializedName annotation. Timestamps, deal dates and tokens all stay raw
 * strings, and nothing here parses or checks them.
 */
package me.surrogate.app.api.models

import com.google.gson.annotations.SerializedName
import me.surrogate.app.api.ApiClient

/**
 * Every constructor parameter has a default, so Kotlin also generates a no-argument constructor,
 * and a key missing from the JSON leaves its empty string, false or 0.0 default. The JSON keys mix
 * snake_case and camelCase, such as dateTime beside date_long, so renaming a property must keep
 * its SerializedName string unchanged.
 */
data class ChatMessageData(

    @SerializedName("id")
    var id: String = "",

    @SerializedName("content")
    var content: String = "",

    @SerializedName("time")
    var time: String = "",

    @SerializedName("value")
    var value: Double = 0.0,

    @SerializedName("mime_type")
    var mimeType: String = "",

    @SerializedName("is_read")
    var isRead: Boolean = false,

    @SerializedName("is_read_sender")
    var isReadSender: Boolean = false,

    @SerializedName("is_read_receiver")
    var isReadReceiver: Boolean = false,

    @SerializedName("surrogation_type")
    var surrogationType: String = "",

    @SerializedName("time_token")
    var timeToken: String = "",

    @SerializedName("local_token")
    var localToken: String = "",

    @SerializedName("make_deal_end_date_time")
    var makeDealEndDateTime: String = "",

    @SerializedName("make_deal_canceled_by")
    var makeDealCanceledBy: String = "",

    @SerializedName("make_deal_canceled_at")
    var makeDealCanceledAt: String = "",

    @SerializedName("received_by_app")
    var receivedByApp: Boolean = false,

    @SerializedName("received_by_server")
    var receivedByServer: Boolean = false,

    @SerializedName("received_by_user")
    var receivedByUser: Boolean = false,

    @SerializedName("created_at")
    var createdAt: String = "",

    @SerializedName("date")
    var date: String = "",

    @SerializedName("date_long")
    var dateLong: String = "",

    @SerializedName("dateTime")
    var dateTime: String = "",

    @SerializedName("systemDateFull")
    var systemDateFull: String = "",

    @SerializedName("system_date")
    var systemDate: String = ""
) : ApiClient.JSONConvertable
