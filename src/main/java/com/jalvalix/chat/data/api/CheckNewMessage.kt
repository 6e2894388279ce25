/*
 * Holds one new-message preview from the polling endpoint, with Gson mapping the snake_case JSON
 * keys.
 */
package com.jalvalix.chat.data.api

import com.google.gson.annotations.SerializedName

data class CheckNewMessage(
    val id: Int,
    @SerializedName("sender_id") val senderId: Int,
    @SerializedName("sender_username") val senderUsername: String,
    val preview: String?,
    @SerializedName("message_type") val messageType: String? = null
)
