package com.jalvalix.chat.ui.viewmodel

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

/**
 * Extension function for [ChatViewModel] to send a text message.
 *
 * @param senderId The ID of the message sender.
 * @param receiverId The ID of the message recipient.
 * @param content The text content of the message.
 */
internal fun ChatViewModel.sendTextMessage(senderId: Int, receiverId: Int, content: String) {
    viewModelScope.launch {
        // -1 indicates admin group message
        if (receiverId == -1) {
            sendAdminGroupMessage(senderId, content)
            return@launch
        }

        val result = repository.sendTextMessage(senderId, receiverId, content)

        // On success the sent message is added and the list is re-sorted by id, so it sits in id
        // order, not simply at the end. On failure only the state changes and the list stays as it
        // was.
        result.fold(
            onSuccess = { message ->
                val currentMessages = _messages.value.toMutableList()
                currentMessages.add(message)
                _messages.value = currentMessages.sortedWith(SendTextMessageComparator())
                syncService.syncNow()
            },
            onFailure = { error ->
                _chatState.value = ChatState.Error(error.message ?: "Chyba odeslání zprávy")
            }
        )
    }
}
