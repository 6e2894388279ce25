/*
 * The user is stored as Gson JSON in one private preferences file, next to a refresh timestamp, a
 * remember flag and, optionally, the username and password. getSavedUser checks the timestamp on
 * every read, refreshSession moves it forward, and clearSession removes every key at once.
 */
package com.jalvalix.chat.service

import android.content.Context
import com.google.gson.Gson
import com.jalvalix.chat.data.model.User

/**
 * Uložená relace přihlášeného uživatele. Relace platí SESSION_VALIDITY_MS od posledního obnovení;
 * s "zapamatovat si mě" se ukládají i přihlašovací údaje pro automatické přihlášení po jejím
 * vypršení.
 */
class SessionManager(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getSavedUser(): User? {
        val json = prefs.getString(KEY_USER, null) ?: return null
        val refreshedAt = prefs.getLong(KEY_REFRESHED_AT, 0L)
        // A missing timestamp reads as 0, so the session counts as expired. For example, a session
        // refreshed eight days ago exceeds the seven-day window and returns null, while the stored
        // JSON stays in place.
        if (System.currentTimeMillis() - refreshedAt > SESSION_VALIDITY_MS) return null
        return gson.fromJson(json, User::class.java)
    }

    fun saveSession(user: User, username: String, password: String, rememberUser: Boolean) {
        val editor = prefs.edit()
            .putString(KEY_USER, gson.toJson(user))
            .putLong(KEY_REFRESHED_AT, System.currentTimeMillis())
            .putBoolean(KEY_REMEMBER, rememberUser)
        // Turning remember off also deletes credentials saved at an earlier sign-in, so
        // canAutoLogin then returns false.
        if (rememberUser) {
            editor.putString(KEY_USERNAME, username).putString(KEY_PASSWORD, password)
        } else {
            editor.remove(KEY_USERNAME).remove(KEY_PASSWORD)
        }
        editor.apply()
    }

    /** first is the username, second the password; null when they were not remembered. */
    fun getSavedCredentials(): Pair<String, String>? {
        val username = prefs.getString(KEY_USERNAME, null) ?: return null
        val password = prefs.getString(KEY_PASSWORD, null) ?: return null
        return username to password
    }

    /**
     * Auto-login needs the flag plus both stored strings. A missing username or password alone
     * disables it.
     */
    fun canAutoLogin(): Boolean = prefs.getBoolean(KEY_REMEMBER, false) && getSavedCredentials() != null

    fun refreshSession() {
        // Without a stored user nothing is written, so a timestamp never appears without a
        // session.
        if (prefs.contains(KEY_USER)) {
            prefs.edit().putLong(KEY_REFRESHED_AT, System.currentTimeMillis()).apply()
        }
    }

    /**
     * Replaces the stored user but leaves the timestamp alone, so the expiry does not move.
     */
    fun updateUserData(user: User) {
        prefs.edit().putString(KEY_USER, gson.toJson(user)).apply()
    }

    fun clearSession() {
        prefs.edit().clear().apply()
    }

    companion object {
        private const val PREFS_NAME = "user_session"
        private const val KEY_USER = "user"
        private const val KEY_REFRESHED_AT = "refreshed_at"
        private const val KEY_REMEMBER = "remember_user"
        private const val KEY_USERNAME = "username"
        private const val KEY_PASSWORD = "password"
        /**
         * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which is one week. The leading 7L keeps the
         * whole product in Long.
         */
        const val SESSION_VALIDITY_MS = 7L * 24 * 60 * 60 * 1000
    }
}
