/*
 * Supplies ViewModelProvider with AiViewModel instances built around the single AiApiService held
 * by the factory.
 */
package com.jalvalix.chat.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.jalvalix.chat.data.api.AiApiService

/**
 * Factory pro AiViewModel
 * Vytvoří ViewModel s AiApiService dependency
 */
class AiViewModelFactory(private val apiService: AiApiService) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is not consulted, so each call returns a new AiViewModel sharing that one
        // service.
        return AiViewModel(apiService) as T
    }
}
