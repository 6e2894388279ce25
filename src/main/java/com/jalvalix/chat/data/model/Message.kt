package com.jalvalix.chat.data.model

import com.google.gson.annotations.SerializedName
import com.jalvalix.chat.data.offline.MessageOutboxStore

/**
 * A chat message. Files and voice messages carry their URL in imageUrl. A message whose id lies in
 * the outbox's local range is a placeholder the server does not hold yet.
 */
data class Message(
    val id: Int,
    @SerializedName("sender_id") val senderId: Int,
    @SerializedName("receiver_id") val receiverId: Int,
    val content: String? = null,
    @SerializedName("image_url") val imageUrl: String? = null,
    @SerializedName("message_type") val messageType: MessageType? = MessageType.TEXT,
    @SerializedName("audio_duration") val audioDuration: Int? = null,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("is_read") val isRead: Boolean = false,
    @SerializedName("sender_username") val senderUsername: String? = null,
    @SerializedName("receiver_username") val receiverUsername: String? = null
) {
    val messageDeliveryStatus: DeliveryStatus
        get() = when {
            MessageOutboxStore.isLocalId(id) -> DeliveryStatus.NOT_DELIVERED
            isRead -> DeliveryStatus.READ
            else -> DeliveryStatus.DELIVERED
        }
}
