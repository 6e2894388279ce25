package com.jalvalix.chat.ui.viewmodel

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalvalix.chat.data.model.User
import com.jalvalix.chat.data.repository.ChatRepository
import com.jalvalix.chat.service.MessageSyncWorker
import com.jalvalix.chat.service.SessionManager
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel pro autentizaci uživatelů s automatickým přihlašováním
 *
 * Funkcionalita:
 * - Správa přihlašovacích stavů (login, register, logout)
 * - Automatické přihlášení při spuštění aplikace
 * - Integrace s SessionManager pro persistenci přihlášení
 * - Zpracování chyb autentizace
 *
 * Automatické přihlášení:
 * - Při spuštění zkontroluje uložená přihlašovací data
 * - Přihlásí uživatele automaticky bez nutnosti zadání údajů
 * - Obnoví relaci uloženého uživatele
 *
 * Stavy autentizace:
 * - Initial: Výchozí stav při spuštění aplikace
 * - Loading: Probíhá přihlašování/registrace
 * - Success: Úspěšně přihlášen s uživatelskými daty
 * - Error: Chyba při autentizaci se zprávou
 */
class AuthViewModel(
    private val repository: ChatRepository,
    private val sessionManager: SessionManager,
    private val context: Context
) : ViewModel() {

    /** Současný stav autentizace */
    private val _authState = MutableStateFlow<AuthState>(AuthState.Initial)
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    /** Aktuálně přihlášený uživatel */
    private val _currentUser = MutableStateFlow<User?>(null)
    val currentUser: StateFlow<User?> = _currentUser.asStateFlow()

    /**
     * Restore runs in a coroutine, so authState starts as Initial and may switch to Success or
     * Loading only after observers subscribe.
     */
    init {
        restoreSession()
    }

    /**
     * Obnoví uživatelský session při spuštění aplikace
     *
     * Proces obnovy:
     * 1. Zkontroluje lokálně uloženého uživatele
     * 2. Pokud existuje uložený uživatel, automaticky přihlásí
     * 3. Pokud neexistuje lokální session, zkusí auto-login s uloženými údaji
     * 4. Spustí background synchronizaci pro nové zprávy
     */
    private fun restoreSession() {
        viewModelScope.launch {
            val savedUser = sessionManager.getSavedUser()
            // A saved user wins over saved credentials. Success is set without a server call, and
            // refreshSession runs only after the state is published.
            if (savedUser != null) {
                _currentUser.value = savedUser
                _authState.value = AuthState.Success(savedUser)

                sessionManager.refreshSession()

                startBackgroundSync(savedUser.id)
            } else if (sessionManager.canAutoLogin()) {
                val credentials = sessionManager.getSavedCredentials()
                if (credentials != null) {
                    // first is the username and second is the password.
                    performAutoLogin(credentials.first, credentials.second)
                }
            }
        }
    }

    /**
     * Provede automatické přihlášení s uloženými údaji
     *
     * Proces:
     * 1. Nastaví stav na Loading
     * 2. Zavolá repository login s uloženými credentials
     * 3. Při úspěchu uloží session a nastaví stav na Success
     * 4. Při chybě vymaže uložená data a vrátí na Initial
     * 5. Spustí background služby pro synchronizaci
     *
     * @param username Uložené uživatelské jméno
     * @param password Uložené heslo
     */
    private suspend fun performAutoLogin(username: String, password: String) {
        _authState.value = AuthState.Loading

        repository.login(username, password)
            .onSuccess { user ->
                _currentUser.value = user
                _authState.value = AuthState.Success(user)

                // Always remembered, because these credentials came from the remembered session.
                sessionManager.saveSession(user, username, password, true)

                startBackgroundSync(user.id)
            }
            .onFailure {
                // A failed auto-login clears the stored session and returns to Initial rather than
                // Error, so no message is shown.
                sessionManager.clearSession()
                _authState.value = AuthState.Initial
            }
    }

    /**
     * Přihlásí uživatele
     *
     * Proces přihlášení:
     * 1. Nastaví stav na Loading
     * 2. Zavolá repository login
     * 3. Při úspěchu nastaví stav na Success a uloží session
     * 4. Při chybě nastaví stav na Error se zprávou
     * 5. Spustí background služby pro synchronizaci zpráv
     *
     * @param username Uživatelské jméno nebo email
     * @param password Heslo uživatele
     * @param rememberMe Zda si zapamatovat přihlášení
     */
    fun login(username: String, password: String, rememberMe: Boolean = true) {
        viewModelScope.launch {
            _authState.value = AuthState.Loading

            repository.login(username, password)
                .onSuccess { user ->
                    _currentUser.value = user
                    _authState.value = AuthState.Success(user)


                    // Session data is saved after Success is published. rememberMe is only passed
                    // on to SessionManager.
                    sessionManager.saveSession(user, username, password, rememberMe)


                    startBackgroundSync(user.id)
                }
                .onFailure { error ->
                    _authState.value = AuthState.Error(
                        error.message ?: "Chyba přihlášení"
                    )
                }
        }
    }

    /**
     * Registruje nového uživatele
     *
     * Proces registrace:
     * 1. Nastaví stav na Loading
     * 2. Zavolá repository register
     * 3. Při úspěchu nastaví stav na Success
     * 4. Při chybě nastaví stav na Error
     *
     * @param username Požadované uživatelské jméno
     * @param email E-mailová adresa uživatele
     * @param password Heslo uživatele
     */
    fun register(username: String, email: String, password: String) {
        viewModelScope.launch {
            _authState.value = AuthState.Loading

            repository.register(username, email, password)
                .onSuccess { user ->
                    _currentUser.value = user
                    _authState.value = AuthState.Success(user)


                    // Registration always remembers the user, the same as the default for login.
                    sessionManager.saveSession(
                        user = user,
                        username = username,
                        password = password,
                        rememberUser = true
                    )


                    startBackgroundSync(user.id)
                }
                .onFailure { error ->
                    _authState.value = AuthState.Error(
                        error.message ?: "Chyba registrace"
                    )
                }
        }
    }

    /**
     * Spustí background synchronizaci zpráv po přihlášení
     *
     * Spustí:
     * - MessageSyncWorker: Automatická synchronizace nových zpráv
     * - Uloží ID uživatele do SharedPreferences
     *
     * @param userId ID přihlášeného uživatele
     */
    private fun startBackgroundSync(userId: Int) {
        // Any exception is caught and logged, so a failure to schedule sync never changes
        // authState or the saved session.
        try {

            // The "chat_sync" file and the "current_user_id" key must match the names logout reads
            // and removes.
            val prefs = context.getSharedPreferences("chat_sync", Context.MODE_PRIVATE)
            prefs.edit().putInt("current_user_id", userId).apply()


            MessageSyncWorker.scheduleOptimizedSync(context, userId)
        } catch (e: Exception) {

            Log.e("AuthViewModel", "Chyba při spouštění background service: ${e.message}")
        }
    }

    /**
     * Odhlásí aktuálního uživatele a vyčistí všechna session data
     *
     * Proces odhlášení:
     * 1. Zastaví background služby pro aktuálního uživatele
     * 2. Vyčistí uložená session data z SessionManager
     * 3. Resetuje stav autentizace na Initial
     * 4. Vymaže uživatelská data z paměti
     */
    fun logout() {

        val syncPrefs = context.getSharedPreferences("chat_sync", Context.MODE_PRIVATE)
        // Falls back to the stored id when no user is in memory. The default -1 and the check for
        // values above 0 mean any non-positive stored id counts as no user.
        val currentUserId = _currentUser.value?.id ?: syncPrefs.getInt("current_user_id", -1).takeIf { it > 0 }


        // Sync is stopped only when an id was found. A failure is only logged, so logout always
        // continues.
        currentUserId?.let { userId ->
            try {
                MessageSyncWorker.stopSync(context, userId)
            } catch (e: Exception) {

                Log.e("AuthViewModel", "Chyba při zastavování služeb: ${e.message}")
            }
        }


        // The stored id is removed after the stop attempt, even if stopping failed.
        syncPrefs.edit().remove("current_user_id").apply()


        sessionManager.clearSession()
        _currentUser.value = null
        _authState.value = AuthState.Initial
    }

    /**
     * Vyčistí chybovou zprávu a resetuje stav na Initial
     */
    fun clearError() {
        // Only Error is reset. Loading and Success are left untouched.
        if (_authState.value is AuthState.Error) {
            _authState.value = AuthState.Initial
        }
    }

    /**
     * Manuálně obnoví session a uloží aktuální data uživatele
     */
    fun refreshSession() {
        sessionManager.refreshSession()


        // User data is written only when a user is in memory.
        _currentUser.value?.let { user ->
            sessionManager.updateUserData(user)
        }
    }

    /**
     * Nahraje avatar uživatele na server a aktualizuje session
     *
     * Proces nahrávání:
     * 1. Zavolá repository uploadAvatar se souborem
     * 2. Při úspěchu aktualizuje currentUser s novou avatarUrl
     * 3. Uloží aktualizovaná data do SessionManager
     * 4. Zavolá callback s novou URL avataru
     *
     * @param userId ID uživatele
     * @param imageFile Soubor s avatarem
     * @param onSuccess Callback při úspěchu s URL avataru
     * @param onError Callback při chybě s chybovou zprávou
     */
    fun uploadAvatar(
        userId: Int,
        imageFile: File,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            // The callbacks run inside viewModelScope, so neither runs if the ViewModel is cleared
            // before the upload finishes.
            repository.uploadAvatar(userId, imageFile)
                .onSuccess { avatarUrl ->

                    _currentUser.value = _currentUser.value?.copy(avatarUrl = avatarUrl)


                    // If no user is in memory, copy yields null and the session is not updated,
                    // but onSuccess is still called with the URL.
                    _currentUser.value?.let { updatedUser ->
                        sessionManager.updateUserData(updatedUser)
                    }

                    onSuccess(avatarUrl)
                }
                .onFailure { error ->
                    onError(error.message ?: "Chyba nahrání avataru")
                }
        }
    }
}
