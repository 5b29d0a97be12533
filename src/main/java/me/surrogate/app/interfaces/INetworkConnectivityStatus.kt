/*
 * Receives connectivity changes: the active network on connect, nothing on disconnect.
 */
package me.surrogate.app.interfaces

import android.net.NetworkInfo

interface INetworkConnectivityStatus {
    fun networkConnected(activeNetwork: NetworkInfo)
    fun networkDisconnected()
}
