package com.jalvalix.chat.data.model

import com.google.gson.annotations.SerializedName

/** Whether two users may write to each other; the usernames are there for display. */
data class ChatPermission(
    @SerializedName("user_id") val userId: Int,
    @SerializedName("target_user_id") val targetUserId: Int,
    val username: String,
    @SerializedName("target_username") val targetUsername: String,
    @SerializedName("can_communicate") val canCommunicate: Boolean
)
