/*
 * Supplies ViewModelProvider with AuthViewModel instances, pairing the factory's ChatRepository
 * and Context with a new SessionManager built from that Context on every successful create call.
 */
package com.jalvalix.chat.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.jalvalix.chat.data.repository.ChatRepository
import com.jalvalix.chat.service.SessionManager

/**
 * Factory pro AuthViewModel
 * Vytvoří ViewModel s dependencies pro správu autentizace
 */
class AuthViewModelFactory(
    private val repository: ChatRepository,
    private val context: Context
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom accepts AuthViewModel itself or any supertype requested, such as
        // ViewModel, because an AuthViewModel satisfies both.
        if (modelClass.isAssignableFrom(AuthViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return AuthViewModel(
                repository,
                SessionManager(context),
                context
            ) as T
        }
        // Any other requested class, for example AiViewModel, ends here with an exception.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
