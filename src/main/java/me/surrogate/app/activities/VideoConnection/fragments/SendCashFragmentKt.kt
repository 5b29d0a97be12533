package me.surrogate.app.activities.VideoConnection.fragments

/**
 * Bundle keys shared by newInstance and onCreate in SendCashFragment.
 */
internal const val ARG_PARAM1 = "param1"
internal const val ARG_PARAM2 = "param2"
