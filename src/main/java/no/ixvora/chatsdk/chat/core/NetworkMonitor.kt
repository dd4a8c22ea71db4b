/*
 * Turns ConnectivityManager default-network callbacks into a cold Flow of availability, where each
 * collector registers its own callback, gets the current state first, and unregisters when
 * collection stops.
 */
package no.ixvora.chatsdk.chat.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Tells whether the device has a network, as it changes.
 */
class NetworkMonitor(private val context: Context) {

    val isNetworkAvailable: Flow<Boolean> = callbackFlow {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { trySend(true) }
            // Losing one network need not mean being offline, so activeNetwork is checked again.
            override fun onLost(network: Network) { trySend(connectivityManager.activeNetwork != null) }
        }
        // Sent before registering, so collectors get a value at once.
        trySend(connectivityManager.activeNetwork != null)
        connectivityManager.registerDefaultNetworkCallback(callback)
        awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()
}
