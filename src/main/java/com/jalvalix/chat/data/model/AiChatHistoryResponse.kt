/*
 * Holds a chat history reply: success flag, optional message list and text.
 */
package com.jalvalix.chat.data.model

data class AiChatHistoryResponse(
    val success: Boolean,
    val messages: List<AiChatMessage>? = null,
    val message: String? = null
)
