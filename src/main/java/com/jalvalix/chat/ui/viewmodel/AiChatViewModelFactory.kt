/*
 * Supplies ViewModelProvider with an AiChatViewModel bound to the given service and user id.
 * create ignores modelClass and casts unchecked.
 */
package com.jalvalix.chat.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.jalvalix.chat.data.api.AiChatApiService

class AiChatViewModelFactory(
    private val apiService: AiChatApiService,
    private val userId: Int
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        AiChatViewModel(apiService, userId) as T
}
