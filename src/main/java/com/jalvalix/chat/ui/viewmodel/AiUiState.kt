/*
 * A four-state result for an AI request, where Success carries the AiResponse.
 */
package com.jalvalix.chat.ui.viewmodel

import com.jalvalix.chat.data.model.AiResponse

sealed class AiUiState {
    object Idle : AiUiState()
    object Loading : AiUiState()
    data class Success(val response: AiResponse) : AiUiState()
    data class Error(val message: String) : AiUiState()
}
