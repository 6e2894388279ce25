package com.jalvalix.chat.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/**
 * A [FlowCollector] for the online state. Tracks offline transitions
 * and retries pending messages when connectivity is restored.
 */
internal class OfflineStateCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        // Read before the overwrite below, so the retry runs only on an offline-to-online change
        // and not on repeated online emissions.
        val wasOffline = viewModel._isOffline.value
        viewModel._isOffline.value = !value

        if (value && wasOffline) {
            viewModel.retryPendingMessages()
        }
    }
}
