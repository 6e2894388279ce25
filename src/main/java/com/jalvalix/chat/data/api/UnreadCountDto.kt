/*
 * Holds per-sender unread totals from getUnreadCounts, with Gson mapping the snake_case keys.
 */
package com.jalvalix.chat.data.api

import com.google.gson.annotations.SerializedName

data class UnreadCountDto(
    @SerializedName("sender_id") val senderId: Int,
    @SerializedName("unread_count") val unreadCount: Int
)
