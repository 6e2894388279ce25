/*
 * Publishes device connectivity as a read-only StateFlow for the UI. A coroutine in viewModelScope
 * copies each isOnline value from the network monitor into it, and refreshConnectionStatus forces
 * an immediate check between emissions.
 */
package com.jalvalix.chat.ui.viewmodel

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.jalvalix.chat.data.offline.NetworkMonitor

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for monitoring connection status.
 */
class ConnectionStatusViewModel(context: Context) : ViewModel() {

    private val networkMonitor = NetworkMonitor.getInstance(context)

    /**
     * Starts as true, so the UI reports connected until the monitor's first emission arrives.
     */
    private val _isConnected = MutableStateFlow(true)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    init {
        viewModelScope.launch {
            networkMonitor.isOnline().collect { isOnline ->
                _isConnected.value = isOnline
            }
        }
    }

    /**
     * Manually refresh connection status.
     */
    fun refreshConnectionStatus() {
        // The next isOnline emission can overwrite this value again.
        _isConnected.value = networkMonitor.isCurrentlyConnected()
    }

    override fun onCleared() {
        super.onCleared()
        networkMonitor.unregisterCallback()
    }
}
