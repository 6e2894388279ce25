package com.jalvalix.chat.ui.viewmodel

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

/**
 * Extension function for [ChatViewModel] that handles loading messages
 * for a chat conversation.
 */
internal fun ChatViewModel.loadMessages(userId: Int, withUserId: Int) {
    viewModelScope.launch {
        // -1 denotes the admin group chat
        if (withUserId == -1) {
            loadAdminGroupMessages(userId)
            return@launch
        }

        val result = repository.getMessages(userId, withUserId)

        // distinctBy keeps the first copy, so a remote message wins over a pending one with the
        // same id. Receiving 200 or more remote messages is treated as a full page, so more may
        // exist.
        result.fold(
            onSuccess = { remoteMessages ->
                // Combine remote and pending messages
                val pendingMessages = repository.getPendingMessages(userId, withUserId)
                val allMessages = (remoteMessages + pendingMessages).distinctBy { it.id }.sortedWith(LoadMessagesComparator())
                _messages.value = allMessages

                // Check if there are more messages
                _hasMoreMessages.value = remoteMessages.size >= 200

                _chatState.value = ChatState.Success
                // Start background sync
                startChatSync(userId, withUserId)

                // Try to send pending messages if online
                if (pendingMessages.isNotEmpty() && networkMonitor.isCurrentlyConnected()) {
                    // Offline pending messages are left here; the online-state collector retries
                    // them once connectivity returns.
                    retryPendingMessages()
                }
            },
            onFailure = { error ->
                _chatState.value = ChatState.Error(error.message ?: "Chyba načítání zpráv")
            }
        )
    }
}
