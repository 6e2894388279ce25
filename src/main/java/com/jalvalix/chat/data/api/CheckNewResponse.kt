/*
 * Wraps the list of previews returned by checkNewMessages.
 */
package com.jalvalix.chat.data.api

data class CheckNewResponse(
    val messages: List<CheckNewMessage> = emptyList()
)
