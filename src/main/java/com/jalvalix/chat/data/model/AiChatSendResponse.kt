package com.jalvalix.chat.data.model

// Ответ на отправку сообщения в AI-чат
data class AiChatSendResponse(
    val success: Boolean,
    val content: String? = null,    // текст ответа
    val message: String? = null
)
