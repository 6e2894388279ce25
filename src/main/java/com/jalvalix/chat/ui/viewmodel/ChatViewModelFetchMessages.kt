package com.jalvalix.chat.ui.viewmodel

/**
 * Internal helper function to fetch messages from server
 */
private suspend fun ChatViewModel.fetchMessages(currentUserId: Int, withUserId: Int) {
    // Split chat (withUserId == -1) loads the admin group messages instead
    if (withUserId == -1) {
        loadAdminGroupMessages(currentUserId)
        return
    }
    
    val result = repository.getMessages(currentUserId, withUserId)
    // Sync starts only after a successful load. On failure the state becomes Error, with a fixed
    // text when the error has no message.
    result.fold(
        onSuccess = { messages ->
            _messages.value = messages.sortedBy { it.createdAt }
            _chatState.value = ChatState.Success
            startChatSync(currentUserId, withUserId)
        },
        onFailure = { error ->
            _chatState.value = ChatState.Error(error.message ?: "Chyba načítání zpráv")
        }
    )
}
