/*
 * Single callback handed the cash amount to send, as a Double.
 */
package me.surrogate.app.interfaces

interface ISendCashListener {
    fun onSendCashListener(amount: Double)
}
