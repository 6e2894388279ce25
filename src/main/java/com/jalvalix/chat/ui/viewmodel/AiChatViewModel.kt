/*
 * Keeps one user's conversation with a remote AI chat service and exposes it as two StateFlows:
 * the message list and a status. Construction loads the stored history. sendMessage shows the
 * user's message at once, posts the whole list with an optional base64 image, and appends the
 * assistant reply. Each network call runs in viewModelScope and moves uiState through
 * LoadingHistory or Sending. It ends at Idle, or at Error, which stays until clearError is called.
 */
package com.jalvalix.chat.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalvalix.chat.data.api.AiChatApiService
import com.jalvalix.chat.data.model.AiChatMessage
import com.jalvalix.chat.data.model.AiChatRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AiChatViewModel(
    private val apiService: AiChatApiService,
    val userId: Int
) : ViewModel() {

    /**
     * Idle is the resting state after every completed load or send, and Error holds text meant for
     * display.
     */
    sealed class UiState {
        object Idle          : UiState()
        object Sending       : UiState()
        object LoadingHistory: UiState()
        data class Error(val message: String) : UiState()
    }

    private val _uiState  = MutableStateFlow<UiState>(UiState.Idle)
    val uiState: StateFlow<UiState> = _uiState

    private val _messages = MutableStateFlow<List<AiChatMessage>>(emptyList())
    val messages: StateFlow<List<AiChatMessage>> = _messages

    init {
        // History is fetched as soon as the ViewModel is built, so userId must already be valid
        // when the factory creates it.
        loadHistory()
    }

    // ── Načtení historie ─────────────────────────────────────────────────

    fun loadHistory() {
        viewModelScope.launch {
            _uiState.value = UiState.LoadingHistory
            try {
                val resp = apiService.getHistory(userId)
                if (resp.isSuccessful) {
                    val body = resp.body()
                    if (body != null && body.success) {
                        // A successful body with null messages empties the list, while a failed
                        // response leaves the current list untouched.
                        _messages.value = body.messages ?: emptyList()
                    }
                }
            } catch (e: Exception) {
                Log.e("AiChatViewModel", "Chyba načítání historie: ${e.message}")
            }
            // This is reached after success and after a caught exception alike, so a failed
            // history load is only logged and never shows as Error.
            _uiState.value = UiState.Idle
        }
    }

    // ── Odeslání zprávy ──────────────────────────────────────────────────

    fun sendMessage(text: String, imageBase64: String? = null) {
        val trimmed = text.trim()
        // A message of blank text with an image still goes through, with content trimmed to an
        // empty string, for example "  " becomes "".
        if (trimmed.isEmpty() && imageBase64 == null) return

        val userMsg = AiChatMessage("user", trimmed)
        // The request carries this snapshot; the reply is appended to the list as it is when the
        // reply arrives. The user message stays visible even if the request fails.
        val history = _messages.value + userMsg
        _messages.value = history

        viewModelScope.launch {
            _uiState.value = UiState.Sending
            try {
                // Posíláme pouze role+content
                val historyDto = history.map { AiChatMessage(it.role, it.content) }
                val req  = AiChatRequest(userId, historyDto, imageBase64)
                val resp = apiService.sendMessage(req)

                if (resp.isSuccessful) {
                    val body = resp.body()
                    val content = body?.content
                    if (body != null && body.success && content != null) {
                        // This reads the list as it is on arrival, so if clearHistory ran in the
                        // meantime only the reply remains.
                        _messages.value = _messages.value + AiChatMessage("assistant", content)
                    } else {
                        _uiState.value = UiState.Error(body?.message ?: "Prázdná odpověď od AI")
                        // Returning here skips the reset to Idle, so the Error stays visible.
                        return@launch
                    }
                } else {
                    _uiState.value = UiState.Error("Chyba serveru: ${resp.code()}")
                    return@launch
                }
            } catch (e: Exception) {
                Log.e("AiChatViewModel", "Chyba odesílání: ${e.message}")
                _uiState.value = UiState.Error("Chyba připojení: ${e.message}")
                return@launch
            }
            _uiState.value = UiState.Idle
        }
    }

    // ── Smazání historie ─────────────────────────────────────────────────

    fun clearHistory() {
        viewModelScope.launch {
            try { apiService.clearHistory(userId) } catch (e: Exception) {
                Log.e("AiChatViewModel", "Chyba mazání historie: ${e.message}")
            }
            // The list is emptied whether the server call succeeded, failed or threw, and the
            // response status is not checked.
            _messages.value = emptyList()
        }
    }

    fun clearError() {
        // Only Error is reset, so a load or send still in progress keeps its Sending or
        // LoadingHistory state.
        if (_uiState.value is UiState.Error) _uiState.value = UiState.Idle
    }
}
