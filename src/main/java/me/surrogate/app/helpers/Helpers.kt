package me.surrogate.app.helpers

import java.util.Locale

object Helpers {
    /** "$ 0.90": the amount with two decimals behind the dollar sign. */
    @JvmStatic
    fun priceFormatter(price: Double): String = priceFormatter(price, true)

    /** The amount with two decimals, with or without the dollar sign. */
    @JvmStatic
    fun priceFormatter(price: Double, withCurrency: Boolean): String {
        val value = String.format(Locale.US, "%.2f", price)
        return if (withCurrency) "$ $value" else value
    }

    /** The price of a connection that has run `milliseconds` at `hourlyPrice` per hour, billed per whole second. */
    @JvmStatic
    fun connectionCurrentPrice(milliseconds: Long, hourlyPrice: Double): Double = milliseconds / 1000 * hourlyPrice / 3600
}
