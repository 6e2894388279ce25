package com.jalvalix.chat.data.model

// Одиночное сообщение переписки.
// content — текст сообщения
// ts — время создания (может отсутствовать)
data class AiChatMessage(
    val role: String,
    val content: String,
    val ts: String? = null
)
