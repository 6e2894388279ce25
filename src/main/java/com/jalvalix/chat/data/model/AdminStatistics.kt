/*
 * Server-reported user and message counts for administrators. Gson fills each field from the
 * snake_case JSON key named in its annotation.
 */
package com.jalvalix.chat.data.model

import com.google.gson.annotations.SerializedName

data class AdminStatistics(
    @SerializedName("total_users") val totalUsers: Int,
    @SerializedName("online_users") val onlineUsers: Int,
    @SerializedName("admin_count") val adminCount: Int,
    @SerializedName("total_messages") val totalMessages: Int,
    @SerializedName("messages_today") val messagesToday: Int
)
