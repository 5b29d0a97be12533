/*
 * On each timer tick, fetches the latest history transaction. The first response whose transaction
 * has a non-empty id cancels the task, stores that transaction and its connection on the fragment,
 * and fills in the summary values.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import java.util.TimerTask

import me.surrogate.app.api.ApiClient

class EndVideoConnectionEventsTask(private val fragment: VideoSurroFragment ): TimerTask() {
    override fun run() {
        ApiClient(fragment.ctx).getLatestHistoryTransaction { res, _ ->
            if (res?.transaction != null && res.transaction?.id != "") {
                cancel()
                fragment.summaryTransaction = res.transaction
                fragment.summaryConnection = res.connection
                fragment.setupSummaryValues()
                // Responses from ticks already in flight can still arrive after cancel(), so this
                // flag limits setup15secondsOfSummary() to one call.
                if (!fragment.setup15secondsOfSummaryStarted) {
                    fragment.setup15secondsOfSummaryStarted = true
                    fragment.setup15secondsOfSummary()
                }
            }
        }
    }
}
