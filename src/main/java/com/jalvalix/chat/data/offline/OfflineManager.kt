/*
 * Puts an offline-capable layer in front of the chat API: when the network monitor reports a
 * connection, sends and fetches go straight to the server, and otherwise results come from
 * in-memory maps backed by SharedPreferences. Sends made while offline are queued as pending text
 * messages or pending files, persisted as JSON, and replayed by syncPendingOperations. Replays
 * start whenever the connectivity flow reports online, on each tick of the optional 30-second
 * loop, or after sendOfflineMessage. syncMutex keeps these replays one at a time, and the pending
 * lists are guarded with synchronized because they are touched from IO coroutines and callers'
 * threads alike.
 */
package com.jalvalix.chat.data.offline

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jalvalix.chat.data.api.ChatApiService
import com.jalvalix.chat.data.model.Message
import com.jalvalix.chat.data.model.MessageType
import com.jalvalix.chat.data.model.User
import java.io.File
import java.util.Date
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class OfflineManager(
    private val context: Context,
    private val apiService: ChatApiService
) {

    private val networkMonitor = NetworkMonitor.getInstance(context)
    /**
     * SupervisorJob keeps one failed child (a sync loop or the connectivity collector) from
     * cancelling its siblings or the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val prefs: SharedPreferences = context.getSharedPreferences("offline_cache", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Keyed by the pair key "min_max" of the two user ids, so both directions of a conversation
     * share one entry; e.g. ids 7 and 3 both give "3_7".
     */
    private val messagesCache = mutableMapOf<String, List<Message>>()
    private val usersCache = mutableMapOf<Int, List<User>>()

    // Pending operace, které se mají provést při obnovení připojení
    private val pendingMessages = mutableListOf<PendingMessage>()
    private val pendingFiles = mutableListOf<PendingFile>()
    // Jen jedna synchronizace naráz, aby se žádná čekající zpráva neodeslala dvakrát
    private val syncMutex = Mutex()

    /**
     * The id is generated locally and is the only thing sync uses to remove an entry after a
     * successful send, so two entries with identical content stay distinct.
     */
    data class PendingMessage(
        val senderId: Int,
        val receiverId: Int,
        val content: String,
        val messageType: MessageType = MessageType.TEXT,
        val timestamp: Date = Date(),
        val id: String = UUID.randomUUID().toString()
    )

    data class PendingFile(
        val senderId: Int,
        val receiverId: Int,
        val filePath: String,
        val timestamp: Date = Date(),
        val id: String = UUID.randomUUID().toString()
    )

    /**
     * Pending lists are loaded before the collector starts, so a first online emission already
     * replays what was queued in an earlier session.
     */
    init {
        loadPendingOperations()

        // Sledování stavu sítě a automatická synchronizace
        scope.launch {
            networkMonitor.isOnline().collect { isOnline ->
                if (isOnline) {
                    // syncPendingOperations is only entered under this mutex; since the mutex is
                    // not reentrant, calling withLock again from inside a sync would suspend
                    // forever.
                    syncMutex.withLock { syncPendingOperations() }
                }
            }
        }
    }

    fun isOnline(): Boolean = networkMonitor.isCurrentlyConnected()

    suspend fun sendMessage(senderId: Int, receiverId: Int, content: String): Result<Message> {
        return if (networkMonitor.isCurrentlyConnected()) {
            // Online: odeslat přímo na server
            try {
                val response = apiService.sendTextMessage(senderId, receiverId, content)
                if (response.isSuccessful && response.body()?.success == true) {
                    // A successful response with a null data field makes this throw, which the
                    // catch below turns into Result.failure.
                    val message = response.body()?.data!!
                    // Uložit do cache
                    val cacheKey = "${min(senderId, receiverId)}_${max(senderId, receiverId)}"
                    val cachedMessages = messagesCache[cacheKey]?.toMutableList() ?: mutableListOf()
                    cachedMessages.add(message)
                    messagesCache[cacheKey] = cachedMessages
                    Result.success(message)
                } else {
                    Result.failure(Exception(response.body()?.message ?: "Chyba odeslání zprávy"))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        } else {
            // Offline: uložit do pending operací a vrátit dočasnou zprávu
            val pendingMessage = PendingMessage(senderId, receiverId, content)
            synchronized(pendingMessages) { pendingMessages.add(pendingMessage) }
            // Persisted immediately so the queued message survives process death before the next
            // sync.
            savePendingOperations()

            val tempMessage = Message(
                id = pendingMessage.id.hashCode(),
                senderId = senderId,
                receiverId = receiverId,
                content = content,
                imageUrl = null,
                messageType = MessageType.TEXT,
                createdAt = Date().toString(),
                senderUsername = "Já"
            )

            // Uložit do cache
            val cacheKey = "${min(senderId, receiverId)}_${max(senderId, receiverId)}"
            val cachedMessages = messagesCache[cacheKey]?.toMutableList() ?: mutableListOf()
            cachedMessages.add(tempMessage)
            messagesCache[cacheKey] = cachedMessages

            Result.success(tempMessage)
        }
    }

    suspend fun sendImageMessage(senderId: Int, receiverId: Int, imageFile: File): Result<Message> {
        return if (networkMonitor.isCurrentlyConnected()) {
            try {
                val senderIdBody = senderId.toString().toRequestBody("text/plain".toMediaTypeOrNull())
                val receiverIdBody = receiverId.toString().toRequestBody("text/plain".toMediaTypeOrNull())
                // Sent as a multipart part named "file" with a wildcard media type and the file's
                // own name.
                val requestFile = imageFile.asRequestBody("*/*".toMediaTypeOrNull())
                val filePart = MultipartBody.Part.createFormData("file", imageFile.name, requestFile)

                val response = apiService.sendFileMessage(senderIdBody, receiverIdBody, filePart)
                if (response.isSuccessful && response.body()?.success == true) {
                    Result.success(response.body()?.data!!)
                } else {
                    Result.failure(Exception(response.body()?.message ?: "Chyba odeslání obrázku"))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        } else {
            // Offline: uložit do pending operací
            val pendingFile = PendingFile(senderId, receiverId, imageFile.absolutePath)
            synchronized(pendingFiles) { pendingFiles.add(pendingFile) }
            savePendingOperations()

            val tempMessage = Message(
                id = pendingFile.id.hashCode(),
                senderId = senderId,
                receiverId = receiverId,
                content = "Obrázek (čeká na odeslání)",
                messageType = MessageType.IMAGE,
                imageUrl = "file://${imageFile.absolutePath}",
                createdAt = Date().toString(),
                senderUsername = "Já"
            )

            Result.success(tempMessage)
        }
    }

    /**
     * Always returns Result.success: a failed response, a thrown exception and offline mode all
     * fall back to memory, then to prefs, then to an empty list.
     */
    suspend fun getMessages(userId: Int, partnerId: Int): Result<List<Message>> {
        val cacheKey = "${min(userId, partnerId)}_${max(userId, partnerId)}"

        return if (networkMonitor.isCurrentlyConnected()) {
            try {
                val response = apiService.getMessages(userId, partnerId)
                if (response.isSuccessful && response.body()?.success == true) {
                    val messages = response.body()?.data ?: emptyList()
                    // A fresh server list replaces the whole cached conversation, including any
                    // temporary offline messages stored under this key.
                    messagesCache[cacheKey] = messages
                    saveMessagesToPrefs(cacheKey, messages)
                    Result.success(messages)
                } else {
                    // Fallback na cache
                    val cachedMessages = messagesCache[cacheKey] ?: loadMessagesFromPrefs(cacheKey)
                    Result.success(cachedMessages)
                }
            } catch (e: Exception) {
                // Fallback na cache při chybě
                val cachedMessages = messagesCache[cacheKey] ?: loadMessagesFromPrefs(cacheKey)
                Result.success(cachedMessages)
            }
        } else {
            // Offline: vrátit cache
            val cachedMessages = messagesCache[cacheKey] ?: loadMessagesFromPrefs(cacheKey)
            Result.success(cachedMessages)
        }
    }

    /**
     * Mirrors getMessages, keyed by the requesting user's id; it never returns a failure, only
     * possibly an empty list.
     */
    suspend fun getAllowedUsers(userId: Int): Result<List<User>> {
        return if (networkMonitor.isCurrentlyConnected()) {
            try {
                val response = apiService.getAllowedUsers(userId)
                if (response.isSuccessful && response.body()?.success == true) {
                    val users = response.body()?.data ?: emptyList()
                    usersCache[userId] = users
                    saveUsersToPrefs(userId, users)
                    Result.success(users)
                } else {
                    val cachedUsers = usersCache[userId] ?: loadUsersFromPrefs(userId)
                    Result.success(cachedUsers)
                }
            } catch (e: Exception) {
                val cachedUsers = usersCache[userId] ?: loadUsersFromPrefs(userId)
                Result.success(cachedUsers)
            }
        } else {
            val cachedUsers = usersCache[userId] ?: loadUsersFromPrefs(userId)
            Result.success(cachedUsers)
        }
    }

    /**
     * Works on snapshots so network calls run without holding the list locks; removal is by id, so
     * entries added during the sync are kept for the next round.
     */
    private suspend fun syncPendingOperations() {
        // Synchronizovat pending zprávy
        val messagesToSync = synchronized(pendingMessages) { pendingMessages.toList() }
        for (pending in messagesToSync) {
            try {
                val response = apiService.sendTextMessage(
                    pending.senderId,
                    pending.receiverId,
                    pending.content
                )
                if (response.isSuccessful && response.body()?.success == true) {
                    // Only a confirmed success removes the entry; a failed response or exception
                    // leaves it to be retried on the next sync.
                    synchronized(pendingMessages) { pendingMessages.removeAll { it.id == pending.id } }
                }
            } catch (e: Exception) {
                // Nechat v pending a zkusit později
            }
        }

        // Synchronizovat pending soubory
        val filesToSync = synchronized(pendingFiles) { pendingFiles.toList() }
        for (pending in filesToSync) {
            try {
                val file = File(pending.filePath)
                if (file.exists()) {
                    // Reuses the public send path, so this upload only happens if the connection
                    // is still up at this moment.
                    val result = sendImageMessage(pending.senderId, pending.receiverId, file)
                    if (result.isSuccess) {
                        synchronized(pendingFiles) { pendingFiles.removeAll { it.id == pending.id } }
                    }
                }
            } catch (e: Exception) {
                // Nechat v pending a zkusit později
            }
        }

        // Written once after both loops, capturing whatever remains unsent.
        savePendingOperations()
    }

    private fun savePendingOperations() {
        // apply() writes asynchronously, so a crash right after this call can lose the latest
        // queue state.
        prefs.edit().apply {
            putString("pending_messages", synchronized(pendingMessages) { gson.toJson(pendingMessages) })
            putString("pending_files", synchronized(pendingFiles) { gson.toJson(pendingFiles) })
            apply()
        }
    }

    private fun loadPendingOperations() {
        try {
            val messagesJson = prefs.getString("pending_messages", "[]")
            val filesJson = prefs.getString("pending_files", "[]")

            val pendingMessagesType = object : TypeToken<MutableList<PendingMessage>>() {}.type
            val pendingFilesType = object : TypeToken<MutableList<PendingFile>>() {}.type

            // Lists are cleared before adding so a reload never duplicates entries; if parsing
            // throws, the catch leaves whatever state was reached.
            pendingMessages.clear()
            pendingMessages.addAll(gson.fromJson(messagesJson, pendingMessagesType))

            pendingFiles.clear()
            pendingFiles.addAll(gson.fromJson(filesJson, pendingFilesType))
        } catch (e: Exception) {
            // Chyba při načítání - začít s prázdnými seznamy
        }
    }

    private fun saveMessagesToPrefs(key: String, messages: List<Message>) {
        // Stored under "messages_" plus the pair key, matching the in-memory map's key.
        prefs.edit().putString("messages_$key", gson.toJson(messages)).apply()
    }

    private fun loadMessagesFromPrefs(key: String): List<Message> {
        return try {
            // A missing key yields "[]", so a conversation never fetched loads as an empty list.
            val json = prefs.getString("messages_$key", "[]") ?: "[]"
            val type = object : TypeToken<List<Message>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveUsersToPrefs(userId: Int, users: List<User>) {
        prefs.edit().putString("users_$userId", gson.toJson(users)).apply()
    }

    /**
     * Any parse error or a JSON null gives an empty list instead of throwing.
     */
    private fun loadUsersFromPrefs(userId: Int): List<User> {
        return try {
            val json = prefs.getString("users_$userId", "[]") ?: "[]"
            val type = object : TypeToken<List<User>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Each call starts another independent loop in the shared scope; the mutex keeps the loops and
     * the connectivity trigger from replaying concurrently.
     */
    fun startOptimizedSync(userId: Int) {
        // Spustit optimalizovanou synchronizaci
        scope.launch {
            while (isActive) {
                if (networkMonitor.isCurrentlyConnected()) {
                    syncMutex.withLock { syncPendingOperations() }
                }
                // The sync runs first, then the 30 000 ms wait, so the first check happens
                // immediately.
                delay(30000) // Kontrola každých 30 sekund
            }
        }
    }

    fun stopSync() {
        // Cancels every child of the scope, including the connectivity collector started in init,
        // while the scope itself stays usable for later launches.
        scope.coroutineContext[Job]?.cancelChildren()
    }

    suspend fun cleanup() {
        // Queue is saved before the scope is cancelled so state from in-flight operations is still
        // written.
        savePendingOperations()
        // After this the scope cannot launch again, so the instance should not be reused.
        scope.cancel()
        networkMonitor.unregisterCallback()
    }

    suspend fun cleanupOldData() {
        // Vyčistit staré zprávy a soubory z pending (starší než týden)
        val weekAgo = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000)

        // Entries older than a week are dropped without being sent.
        synchronized(pendingMessages) { pendingMessages.removeAll { it.timestamp.time < weekAgo } }
        synchronized(pendingFiles) { pendingFiles.removeAll { it.timestamp.time < weekAgo } }

        savePendingOperations()
    }

    /**
     * Queues an already built message regardless of connectivity and triggers a sync only when the
     * monitor reports a connection.
     */
    fun sendOfflineMessage(message: Message) {
        // Uložit zprávu do offline fronty
        val pendingMessage = PendingMessage(
            senderId = message.senderId,
            receiverId = message.receiverId,
            content = message.content ?: "",
            messageType = message.messageType ?: MessageType.TEXT,
            timestamp = Date()
        )

        // Obrázek nebo soubor s lokální cestou čeká ve frontě souborů, aby se odeslal jako soubor
        val localFile = message.imageUrl?.removePrefix("file://")?.let { File(it) }
        // Both conditions are needed: a text message, or a non-text one whose local file is
        // missing, falls through to the text queue with its content (or "").
        if (pendingMessage.messageType != MessageType.TEXT && localFile?.exists() == true) {
            synchronized(pendingFiles) { pendingFiles.add(PendingFile(message.senderId, message.receiverId, localFile.absolutePath)) }
        } else synchronized(pendingMessages) {
            pendingMessages.add(pendingMessage)
        }

        // Uložit do preferences
        savePendingMessages()

        // Pokusit se synchronizovat pokud je online
        if (networkMonitor.isCurrentlyConnected()) {
            // Launched rather than awaited, so this function returns before the send completes.
            scope.launch {
                syncPendingMessages()
            }
        }
    }

    private fun savePendingMessages() {
        savePendingOperations()
    }

    /**
     * Goes through the same mutex as the other triggers, so a sync already running makes this one
     * wait and then replay what is left.
     */
    private suspend fun syncPendingMessages() {
        syncMutex.withLock { syncPendingOperations() }
    }
}
