package me.surrogate.app.api

import org.json.JSONObject
import org.json.JSONTokener

class ApiResponse {
    var json: String = ""

    private val data = "data"
    private val msg = "error"

    var success = false
    var message: String = ""

    constructor (response: String) {
        try {
            val parsed = JSONTokener(response).nextValue()

            // Only a top-level JSON object counts. An array, bare value or parse error leaves
            // success false and json empty, and the text itself is the failure's message.
            if (parsed is JSONObject) {
                this.json = JSONObject(response).toString()
                success = true
            } else {
                message = response
            }
        } catch (e: Exception) {
            e.printStackTrace()
            message = response
        }
    }
}
