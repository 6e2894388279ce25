/*
 * Forwards each Boolean from a collected flow into the view model's offline state, storing its
 * inverse; emitting true clears the flag.
 */
package com.jalvalix.chat.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector for offline state updates
 */
private class ChatViewModelOfflineCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel._isOffline.value = !value
    }
}
