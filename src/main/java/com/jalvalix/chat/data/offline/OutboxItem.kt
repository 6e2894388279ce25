package com.jalvalix.chat.data.offline

import com.jalvalix.chat.data.model.MessageType

/** A message waiting in the outbox. Files are kept by their absolute path. */
data class OutboxItem(
    val localId: Int,
    val senderId: Int,
    val receiverId: Int,
    val type: MessageType,
    val content: String? = null,
    val filePath: String? = null,
    val durationSeconds: Int? = null,
    val attempts: Int = 0
)
