/*
 * Sealed set of four states, of which only Error carries data, a message string.
 */
package com.jalvalix.chat.ui.viewmodel

sealed class ChatState {
    object Initial : ChatState()
    object Loading : ChatState()
    object Success : ChatState()
    data class Error(val message: String) : ChatState()
}
