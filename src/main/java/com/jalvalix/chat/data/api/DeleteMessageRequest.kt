/*
 * Holds a message id and a user id as one immutable value.
 */
package com.jalvalix.chat.data.api

/**
 * Being a data class, two requests with the same ids compare equal.
 */
data class DeleteMessageRequest(
    val message_id: Int,
    val user_id: Int
)
