/*
 * Login flow states: idle, in progress, succeeded with a user, or failed with a message.
 */
package com.jalvalix.chat.ui.viewmodel

import com.jalvalix.chat.data.model.User

sealed class AuthState {
    object Initial : AuthState()
    object Loading : AuthState()
    data class Success(val user: User) : AuthState()
    data class Error(val message: String) : AuthState()
}
