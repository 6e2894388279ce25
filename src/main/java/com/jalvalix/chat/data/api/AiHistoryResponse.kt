/*
 * History reply; images stays null when the server omits the list.
 */
package com.jalvalix.chat.data.api

data class AiHistoryResponse(
    val success: Boolean,
    val images: List<String>? = null
)
