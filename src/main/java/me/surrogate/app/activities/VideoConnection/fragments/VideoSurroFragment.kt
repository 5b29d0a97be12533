package me.surrogate.app.activities.VideoConnection.fragments

// the fragment initialization parameters
private const val ARG_SOURCE = "source"
/**
 * Bundle argument keys; the same strings as in WaitingConnectionFragment.
 */
private const val ARG_PRICE = "price"
private const val ARG_USER_ID = "user_id"
