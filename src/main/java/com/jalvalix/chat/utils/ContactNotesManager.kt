/*
 * Keeps per-contact notes, keyed by contact user id, in the "contact_notes" SharedPreferences file
 * and publishes them as a StateFlow. The constructor loads the cache synchronously. syncFromServer
 * replaces both cache and state with the server's list on the IO dispatcher, while saveNote
 * updates cache and state at once and then sends the note to the server in the background. A
 * failed upload leaves the local value in place with no retry or rollback.
 */
package com.jalvalix.chat.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.jalvalix.chat.data.api.ChatApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Synchronizovaná správa poznámek ke kontaktům: lokální cache (SharedPreferences) + server (getContactNotes/saveContactNote).
 */
class ContactNotesManager(
    private val context: Context,
    private val apiService: ChatApiService,
    private val coroutineScope: CoroutineScope
) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Each update assigns a new map rather than mutating the old one, so collectors of notes
     * receive the change.
     */
    private val _notes = MutableStateFlow<Map<Int, String>>(emptyMap())
    val notes: StateFlow<Map<Int, String>> = _notes.asStateFlow()

    init {
        loadFromCache()
    }

    private fun loadFromCache() {
        val map = mutableMapOf<Int, String>()
        for ((key, value) in prefs.all) {
            // A key like "note_42" yields contact 42. Keys whose remainder is not an integer are
            // skipped.
            val contactId = key.removePrefix(KEY_PREFIX).toIntOrNull() ?: continue
            // Non-string and blank values are ignored, so they never appear in the state.
            if (value is String && value.isNotBlank()) map[contactId] = value
        }
        _notes.value = map
    }

    /**
     * Načte seznam poznámek ze serveru a přepíše jimi cache/state.
     */
    fun syncFromServer(userId: Int) {
        coroutineScope.launch(Dispatchers.IO) {
            try {
                val response = apiService.getContactNotes(userId)
                // A transport success, a body and body.success must all hold. Otherwise cache and
                // state are left as they were.
                if (!response.isSuccessful) return@launch
                val body = response.body() ?: return@launch
                if (!body.success) return@launch
                val serverNotes = body.data ?: emptyList()
                // If the server lists the same contact_id twice, associate keeps the last note.
                val serverMap = serverNotes.associate { it.contact_id to it.note }
                // Přepíšeme cache serverovými daty (server je source of truth)
                val editor = prefs.edit()
                // Only keys with the note prefix are removed, so other entries in the same file
                // survive the overwrite.
                for (key in prefs.all.keys.filter { it.startsWith(KEY_PREFIX) }) {
                    editor.remove(key)
                }
                for ((contactId, note) in serverMap) {
                    editor.putString(KEY_PREFIX + contactId, note)
                }
                editor.apply()
                _notes.value = serverMap
                Log.d(TAG, "Poznámky synchronizovány ze serveru: ${serverMap.size}")
            } catch (e: Exception) {
                Log.w(TAG, "Sync ze serveru selhal, použijeme lokální cache: ${e.message}")
            }
        }
    }

    /**
     * Returns an empty string when the contact has no note.
     */
    fun getNote(contactUserId: Int): String = _notes.value[contactUserId] ?: ""

    /**
     * Uloží poznámku: okamžitě do cache a state, asynchronně na server.
     */
    fun saveNote(userId: Int, contactUserId: Int, note: String) {
        val trimmed = note.trim()
        val newMap = _notes.value.toMutableMap()
        // A blank note deletes the entry locally, but the empty trimmed string is still sent to
        // the server below.
        if (trimmed.isBlank()) {
            newMap.remove(contactUserId)
            prefs.edit().remove(KEY_PREFIX + contactUserId).apply()
        } else {
            newMap[contactUserId] = trimmed
            prefs.edit().putString(KEY_PREFIX + contactUserId, trimmed).apply()
        }
        _notes.value = newMap

        coroutineScope.launch(Dispatchers.IO) {
            try {
                val response = apiService.saveContactNote(userId, contactUserId, trimmed)
                // Success is logged only when the HTTP call succeeded and the body reports success
                // true. Either failing is logged as a rejection.
                if (response.isSuccessful && response.body()?.success == true) {
                    Log.d(TAG, "Poznámka uložena na server pro kontakt $contactUserId")
                } else {
                    Log.w(TAG, "Server odmítl uložit poznámku: ${response.body()?.message}")
                }
            } catch (e: Exception) {
                Log.w(TAG, "Uložení na server selhalo, zůstává v lokální cache: ${e.message}")
            }
        }
    }

    companion object {
        private const val PREFS_NAME = "contact_notes"
        private const val KEY_PREFIX = "note_"
        private const val TAG = "ContactNotesManager"
    }
}
