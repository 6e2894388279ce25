package com.jalvalix.chat.data.model

import com.google.gson.annotations.SerializedName

// Запрос в AI-чат
// user_id       — идентификатор пользователя
// messages      — история сообщений {role, content}
// image         — опциональная картинка
data class AiChatRequest(
    @SerializedName("user_id") val userId: Int,
    val messages: List<AiChatMessage>,
    val image: String? = null
)
