package me.surrogate.app.activities.VideoConnection.fragments

/**
 * File-private keys, so other files cannot reference them.
 */
private val ARG_USER_ID = "user_id"
private val ARG_PRICE = "price"
private val ARG_SOURCE = "source"
