/*
 * The outbox is kept as a single JSON list under one preferences key. Every change reads the whole
 * list, applies a function to it and writes it back under a lock held in the companion, so all
 * instances share that lock. Local ids come from a counter stored beside the list.
 */
package com.jalvalix.chat.data.offline

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Fronta neodeslaných zpráv, uložená v SharedPreferences, aby přežila restart aplikace.
 * Lokální ID začínají na LOCAL_ID_BASE, takže se nekříží se serverovými a řadí se za ně.
 */
class MessageOutboxStore(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun hasPending(): Boolean = getAll().isNotEmpty()

    fun getAll(): List<OutboxItem> = synchronized(LOCK) {
        val json = prefs.getString(KEY_ITEMS, null) ?: return emptyList()
        gson.fromJson(json, object : TypeToken<List<OutboxItem>>() {}.type)
    }

    /**
     * The first call returns LOCAL_ID_BASE and the next returns 1_000_000_001. The counter is
     * stored in preferences, so numbering continues after a restart.
     */
    fun nextLocalId(): Int = synchronized(LOCK) {
        val id = prefs.getInt(KEY_NEXT_ID, LOCAL_ID_BASE)
        prefs.edit().putInt(KEY_NEXT_ID, id + 1).apply()
        id
    }

    fun add(item: OutboxItem) = update { it + item }

    fun remove(localId: Int) = update { items -> items.filter { it.localId != localId } }

    fun incrementAttempts(localId: Int) = update { items ->
        items.map { if (it.localId == localId) it.copy(attempts = it.attempts + 1) else it }
    }

    /**
     * Reading, changing and writing happen inside one lock, so two concurrent add calls cannot
     * each drop the other's item. The nested getAll re-enters the same monitor. apply() writes to
     * disk asynchronously.
     */
    private fun update(change: (List<OutboxItem>) -> List<OutboxItem>) = synchronized(LOCK) {
        prefs.edit().putString(KEY_ITEMS, gson.toJson(change(getAll()))).apply()
    }

    companion object {
        const val LOCAL_ID_BASE = 1_000_000_000
        private const val PREFS_NAME = "message_outbox"
        private const val KEY_ITEMS = "items"
        private const val KEY_NEXT_ID = "next_local_id"
        private val LOCK = Any()

        /**
         * Any id at or above the base, for example 1_000_000_000, counts as local.
         */
        fun isLocalId(id: Int): Boolean = id >= LOCAL_ID_BASE
    }
}
