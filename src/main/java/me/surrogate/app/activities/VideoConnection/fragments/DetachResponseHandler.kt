/*
 * Callback that takes an optional API response and an error string, and uses neither.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import me.surrogate.app.api.models.ApiStandardResponse

internal object DetachResponseHandler: Function2<ApiStandardResponse?, String, Unit>{
    override fun invoke(response: ApiStandardResponse?, error: String) {
    }

}
