package me.surrogate.app.activities.VideoConnection.fragments

/**
 * File-private key, so other files cannot reference it.
 */
private val ARG_USER_ID = "user_id"
