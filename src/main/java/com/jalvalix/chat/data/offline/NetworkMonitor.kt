package com.jalvalix.chat.data.offline

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Sdílený stav připojení pro celou aplikaci. Každé volání isOnline() si objedná sledování sítě a
 * každé unregisterCallback() ho vrátí; systémový callback se odhlásí až s posledním odběratelem,
 * takže jeden zrušený view model neumlčí ostatní.
 */
class NetworkMonitor private constructor(context: Context) {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val online = MutableStateFlow(isCurrentlyConnected())
    private var subscribers = 0

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            online.value = true
        }

        override fun onLost(network: Network) {
            online.value = false
        }
    }

    /** Emits the current state first and then every change. */
    @Synchronized
    fun isOnline(): Flow<Boolean> {
        if (subscribers++ == 0) {
            online.value = isCurrentlyConnected()
            connectivityManager.registerDefaultNetworkCallback(callback)
        }
        return online.asStateFlow()
    }

    @Suppress("DEPRECATION")
    fun isCurrentlyConnected(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true

    @Synchronized
    fun unregisterCallback() {
        if (subscribers > 0 && --subscribers == 0) {
            connectivityManager.unregisterNetworkCallback(callback)
        }
    }

    companion object {
        @Volatile
        private var instance: NetworkMonitor? = null

        fun getInstance(context: Context): NetworkMonitor =
            instance ?: synchronized(this) {
                instance ?: NetworkMonitor(context.applicationContext).also { instance = it }
            }
    }
}
