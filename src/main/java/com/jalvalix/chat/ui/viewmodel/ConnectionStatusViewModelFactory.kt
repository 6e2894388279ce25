/*
 * Builds ConnectionStatusViewModel with the stored Context for a ViewModelProvider and rejects any
 * other class with IllegalArgumentException.
 */
package com.jalvalix.chat.ui.viewmodel

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Factory for creating ConnectionStatusViewModel instances.
 */
class ConnectionStatusViewModelFactory(
    private val context: Context
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for a supertype such as ViewModel itself.
        if (modelClass.isAssignableFrom(ConnectionStatusViewModel::class.java)) {
            return ConnectionStatusViewModel(context) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
