/*
 * Wraps every ChatApiService call in a Kotlin Result and turns HTTP errors, responses whose body
 * has success other than true, and thrown exceptions into failures carrying Czech messages. When a
 * Context is given, it also creates a NetworkMonitor and a MessageOutboxStore. Text, image and
 * audio sends then go into the outbox when the device is offline or the server cannot be reached,
 * and the caller gets back a placeholder Message keyed by a local id. flushOutbox later resends
 * queued items and returns local id to server message pairs, so callers can swap placeholders for
 * real messages. getPendingMessages rebuilds those placeholders for one chat. Most read methods
 * return an empty success while offline instead of failing.
 */
package com.jalvalix.chat.data.repository

import android.content.Context
import android.util.Log
import com.jalvalix.chat.data.api.ChatApiService
import com.jalvalix.chat.data.api.DeleteMessageRequest
import com.jalvalix.chat.data.model.AdminStatistics
import com.jalvalix.chat.data.model.ChatPermission
import com.jalvalix.chat.data.model.Message
import com.jalvalix.chat.data.model.MessageType
import com.jalvalix.chat.data.model.User
import com.jalvalix.chat.data.model.UserRole
import com.jalvalix.chat.data.offline.MessageOutboxStore
import com.jalvalix.chat.data.offline.NetworkMonitor
import com.jalvalix.chat.data.offline.OutboxItem
import java.io.File
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Date
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * context is optional. Without it both networkMonitor and outboxStore stay null, so every method
 * goes straight to the network, and offline enqueueing always fails.
 */
class ChatRepository(
    private val apiService: ChatApiService,
    private val context: Context? = null
) {

    /**
     * Null when there is no context. Every check written as networkMonitor != null &&
     * !isCurrentlyConnected() is then false, so a missing monitor counts as being online.
     */
    private val networkMonitor = context?.let { NetworkMonitor.getInstance(it) }
    /**
     * Null when there is no context. In that case the enqueue helpers return a failure, while
     * getPendingMessages and flushOutbox return empty lists.
     */
    private val outboxStore = context?.let { MessageOutboxStore(it) }

    /** Je něco v outboxu? */
    fun hasPendingOutboxMessages(): Boolean = outboxStore?.hasPending() == true

    private fun buildPlaceholderMessage(
        localId: Int,
        senderId: Int,
        receiverId: Int,
        type: MessageType,
        content: String? = null,
        imageUrl: String? = null,
        audioDuration: Int? = null
    ) = Message(
        id = localId,
        senderId = senderId,
        receiverId = receiverId,
        content = content,
        imageUrl = imageUrl,
        messageType = type,
        audioDuration = audioDuration,
        createdAt = Date().toString(),
        isRead = false,
        senderUsername = null,
        receiverUsername = null
    )

    /** Odeslané-ale-nedoručené zprávy v daném chatu. */
    fun getPendingMessages(userId: Int, partnerId: Int): List<Message> {
        // With no outbox, there are no pending messages.
        val store = outboxStore ?: return emptyList()
        // Only items from this user to this partner are kept, so each chat sees just its own
        // outgoing queued messages. The order is whatever getAll returns.
        return store.getAll()
            .filter { it.senderId == userId && it.receiverId == partnerId }
            .map { item ->
                val localImageUrl = item.filePath?.let { "file://$it" }
                buildPlaceholderMessage(
                    localId = item.localId,
                    senderId = item.senderId,
                    receiverId = item.receiverId,
                    type = item.type,
                    content = item.content,
                    imageUrl = localImageUrl,
                    audioDuration = item.durationSeconds
                )
            }
    }

    // ── Autentizace ─────────────────────────────────────────────────────

    suspend fun login(username: String, password: String): Result<User> {
        // Success needs both an HTTP success code and body.success == true. Even then, a null data
        // field becomes a failure with a response-processing message rather than a success.
        return try {
            val response = apiService.login(username, password)
            if (response.isSuccessful && response.body()?.success == true) {
                response.body()?.data?.let {
                    Result.success(it)
                } ?: Result.failure(Exception("Chyba při zpracování odpovědi"))
            } else {
                // Prefers the server's own message, and falls back to a generic login error when
                // the body or its message is null.
                Result.failure(Exception(response.body()?.message ?: "Chyba přihlášení"))
            }
        } catch (e: Exception) {
            // Only unknown host and socket timeout are rewritten into the check-your-connection
            // message. Every other exception is passed through unchanged.
            if (e is UnknownHostException || e is SocketTimeoutException) {
                Result.failure(Exception("Zkontrolujte internetové připojení"))
            } else {
                Result.failure(e)
            }
        }
    }

    /**
     * Follows the same response and exception handling as login, with registration-specific
     * fallback text.
     */
    suspend fun register(username: String, email: String, password: String): Result<User> {
        return try {
            val response = apiService.register(username, email, password)
            if (response.isSuccessful && response.body()?.success == true) {
                response.body()?.data?.let {
                    Result.success(it)
                } ?: Result.failure(Exception("Chyba při zpracování odpovědi"))
            } else {
                Result.failure(Exception(response.body()?.message ?: "Chyba registrace"))
            }
        } catch (e: Exception) {
            if (e is UnknownHostException || e is SocketTimeoutException) {
                Result.failure(Exception("Zkontrolujte internetové připojení"))
            } else {
                Result.failure(e)
            }
        }
    }

    // ── Zprávy ──────────────────────────────────────────────────────────

    private suspend fun attemptSendText(
        senderId: Int,
        receiverId: Int,
        content: String
    ): Result<Message> {
        // Unlike login, exceptions are returned as they are. This matters because sendTextMessage
        // and flushOutbox look at the exception's type to decide whether the message should be
        // queued.
        return try {
            val response = apiService.sendTextMessage(senderId, receiverId, content)
            if (response.isSuccessful && response.body()?.success == true) {
                response.body()?.data?.let {
                    Result.success(it)
                } ?: Result.failure(Exception("Chyba při odeslání zprávy"))
            } else {
                // A rejection from the server becomes a plain Exception, so it never matches the
                // network types and is never queued.
                Result.failure(Exception(response.body()?.message ?: "Chyba odeslání zprávy"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Takes the next local id and stores the item under it. The same id goes into the returned
     * placeholder, so the id shown in the UI and the id in the outbox always agree.
     */
    private fun enqueueTextOffline(senderId: Int, receiverId: Int, content: String): Result<Message> {
        val store = outboxStore
            ?: return Result.failure(Exception("Offline - zkontrolujte připojení"))
        val localId = store.nextLocalId()
        store.add(OutboxItem(localId, senderId, receiverId, MessageType.TEXT, content = content))
        return Result.success(
            buildPlaceholderMessage(localId, senderId, receiverId, MessageType.TEXT, content = content)
        )
    }

    /**
     * Odeslání textové zprávy. Funguje i bez internetu: pokud nejsme online
     * nebo server není dosažitelný, zpráva jde do outboxu a vrátí se
     * lokální placeholder.
     */
    suspend fun sendTextMessage(senderId: Int, receiverId: Int, content: String): Result<Message> {
        // Checks before trying the network, so no request is made while the monitor reports the
        // device as disconnected.
        if (networkMonitor != null && !networkMonitor.isCurrentlyConnected()) {
            return enqueueTextOffline(senderId, receiverId, content)
        }
        // If the device looks online but the request fails with an unknown host or a timeout, the
        // message is still queued. Server-side rejections and any other exceptions come back as
        // failures and are not queued.
        return attemptSendText(senderId, receiverId, content).fold(
            onSuccess = { Result.success(it) },
            onFailure = { error ->
                if (error is UnknownHostException || error is SocketTimeoutException) {
                    enqueueTextOffline(senderId, receiverId, content)
                } else {
                    Result.failure(error)
                }
            }
        )
    }

    /**
     * Fetches up to 200 messages of the conversation. Offline, unknown host and timeout all give
     * an empty success, so callers cannot tell "no messages" apart from "no connection".
     */
    suspend fun getMessages(userId: Int, partnerId: Int): Result<List<Message>> {
        return try {
            // Offline není chyba – prostě žádné zprávy
            if (networkMonitor != null && !networkMonitor.isCurrentlyConnected()) {
                return Result.success(emptyList())
            }

            // No beforeId or lastId is passed, so what the server returns depends only on the pair
            // and the limit.
            val response = apiService.getMessages(userId, partnerId, limit = 200)
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(response.body()?.data ?: emptyList())
            } else {
                Result.failure(Exception(response.body()?.message ?: "Chyba při načítání zpráv"))
            }
        } catch (e: Exception) {
            if (e is UnknownHostException || e is SocketTimeoutException) {
                Result.success(emptyList())
            } else {
                Result.failure(e)
            }
        }
    }

    /**
     * Načte `limit` zpráv s `ID` MENŠÍM než `beforeId` – tj. starší
     * zprávy v chatu.
     * Vrací Pair(zprávy, hasMore) – `hasMore` říká, zda na serveru existují ještě
     * starší zprávy; pokud to server neuvede, odhadne se podle počtu vrácených zpráv.
     */
    suspend fun getMessagesBeforeId(
        userId: Int,
        partnerId: Int,
        beforeId: Int,
        limit: Int = 50
    ): Result<Pair<List<Message>, Boolean>> {
        return try {
            // Offline není chyba – prostě žádné další zprávy (analogicky k getMessages)
            if (networkMonitor != null && !networkMonitor.isCurrentlyConnected()) {
                return Result.success(Pair(emptyList(), false))
            }

            // beforeId selects older messages for paging backwards through a chat.
            val response = apiService.getMessages(userId, partnerId, beforeId = beforeId, limit = limit)
            if (response.isSuccessful && response.body()?.success == true) {
                val messages = response.body()?.data ?: emptyList()
                // When the server leaves out hasMore, a full page is taken as meaning more may
                // exist. For example, with limit 50, getting 50 messages gives true and getting 30
                // gives false.
                val hasMore = response.body()?.hasMore ?: (messages.size >= limit)
                Result.success(Pair(messages, hasMore))
            } else {
                Result.failure(Exception(response.body()?.message ?: "Chyba při načítání starších zpráv"))
            }
        } catch (e: Exception) {
            if (e is UnknownHostException || e is SocketTimeoutException) {
                // A network error gives an empty page with hasMore false, so a pager stops instead
                // of retrying in a loop.
                Result.success(Pair(emptyList(), false))
            } else {
                Result.failure(e)
            }
        }
    }

    /**
     * Načte výhradně zprávy s `ID` VĚTŠÍM než `lastId` – tj. čistě ty nejnovější,
     * co vznikly po poslední známé.
     */
    suspend fun getNewMessagesSince(userId: Int, partnerId: Int, lastId: Int): Result<List<Message>> {
        return try {
            // Offline není chyba – prostě žádné nové zprávy (analogicky k getMessages)
            if (networkMonitor != null && !networkMonitor.isCurrentlyConnected()) {
                return Result.success(emptyList())
            }

            // lastId restricts the result to messages newer than the last known one, still capped
            // at 200 per call.
            val response = apiService.getMessages(userId, partnerId, limit = 200, lastId = lastId)
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(response.body()?.data ?: emptyList())
            } else {
                Result.failure(Exception(response.body()?.message ?: "Chyba při načítání nových zpráv"))
            }
        } catch (e: Exception) {
            if (e is UnknownHostException || e is SocketTimeoutException) {
                Result.success(emptyList())
            } else {
                Result.failure(e)
            }
        }
    }

    private suspend fun attemptSendImage(
        senderId: Int,
        receiverId: Int,
        imageFile: File
    ): Result<Message> {
        return try {
            val senderIdBody = senderId.toString().toRequestBody("text/plain".toMediaTypeOrNull())
            val receiverIdBody = receiverId.toString().toRequestBody("text/plain".toMediaTypeOrNull())

            // The file is read when the request body is written, so it must still exist at that
            // point.
            val requestFile = imageFile.asRequestBody("*/*".toMediaTypeOrNull())
            val filePart = MultipartBody.Part.createFormData(
                "file",
                imageFile.name,
                requestFile
            )

            val response = apiService.sendFileMessage(senderIdBody, receiverIdBody, filePart)
            if (response.isSuccessful && response.body()?.success == true) {
                response.body()?.data?.let {
                    Result.success(it)
                } ?: Result.failure(Exception("Chyba při odeslání souboru"))
            } else {
                Result.failure(Exception(response.body()?.message ?: "Chyba odeslání souboru"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Stores only the absolute path of the file. flushOutbox later checks that this path still
     * exists and drops the item if the file is gone.
     */
    private fun enqueueImageOffline(senderId: Int, receiverId: Int, imageFile: File): Result<Message> {
        val store = outboxStore
            ?: return Result.failure(Exception("Offline - obrázek nemůže být odeslán"))
        val localId = store.nextLocalId()
        store.add(
            OutboxItem(
                localId, senderId, receiverId, MessageType.IMAGE,
                filePath = imageFile.absolutePath
            )
        )
        // The placeholder points imageUrl at the local file so the picture can be shown before it
        // is uploaded.
        return Result.success(
            buildPlaceholderMessage(
                localId, senderId, receiverId, MessageType.IMAGE,
                imageUrl = "file://${imageFile.absolutePath}"
            )
        )
    }

    /**
     * Uses the same offline-first and network-error fallback as sendTextMessage, but queues an
     * image item.
     */
    suspend fun sendImageMessage(senderId: Int, receiverId: Int, imageFile: File): Result<Message> {
        if (networkMonitor != null && !networkMonitor.isCurrentlyConnected()) {
            return enqueueImageOffline(senderId, receiverId, imageFile)
        }
        return attemptSendImage(senderId, receiverId, imageFile).fold(
            onSuccess = { Result.success(it) },
            onFailure = { error ->
                if (error is UnknownHostException || error is SocketTimeoutException) {
                    enqueueImageOffline(senderId, receiverId, imageFile)
                } else {
                    Result.failure(error)
                }
            }
        )
    }

    /**
     * Sends the duration as its own text/plain part and the recording as a part named "audio" with
     * media type audio/mp4.
     */
    private suspend fun attemptSendAudio(
        senderId: Int,
        receiverId: Int,
        audioFile: File,
        durationSeconds: Int
    ): Result<Message> {
        return try {
            val senderIdBody = senderId.toString().toRequestBody("text/plain".toMediaTypeOrNull())
            val receiverIdBody = receiverId.toString().toRequestBody("text/plain".toMediaTypeOrNull())
            val durationBody = durationSeconds.toString().toRequestBody("text/plain".toMediaTypeOrNull())

            val requestFile = audioFile.asRequestBody("audio/mp4".toMediaTypeOrNull())
            val audioPart = MultipartBody.Part.createFormData(
                "audio",
                audioFile.name,
                requestFile
            )

            val response = apiService.sendAudioMessage(
                senderIdBody, receiverIdBody, durationBody, audioPart
            )
            if (response.isSuccessful && response.body()?.success == true) {
                response.body()?.data?.let {
                    Result.success(it)
                } ?: Result.failure(Exception("Chyba při odeslání hlasové zprávy"))
            } else {
                Result.failure(Exception(response.body()?.message ?: "Chyba odeslání hlasové zprávy"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Saves both the file path and the duration, so a later flush can rebuild the same multipart
     * request.
     */
    private fun enqueueAudioOffline(
        senderId: Int,
        receiverId: Int,
        audioFile: File,
        durationSeconds: Int
    ): Result<Message> {
        val store = outboxStore
            ?: return Result.failure(Exception("Offline - hlasová zpráva nemůže být odeslána"))
        val localId = store.nextLocalId()
        store.add(
            OutboxItem(
                localId, senderId, receiverId, MessageType.AUDIO,
                filePath = audioFile.absolutePath, durationSeconds = durationSeconds
            )
        )
        // Audio placeholders reuse the imageUrl field for the local file URL and also carry the
        // duration.
        return Result.success(
            buildPlaceholderMessage(
                localId, senderId, receiverId, MessageType.AUDIO,
                imageUrl = "file://${audioFile.absolutePath}",
                audioDuration = durationSeconds
            )
        )
    }

    /**
     * Uses the same offline-first and network-error fallback as the text and image sends.
     */
    suspend fun sendAudioMessage(
        senderId: Int,
        receiverId: Int,
        audioFile: File,
        durationSeconds: Int
    ): Result<Message> {
        if (networkMonitor != null && !networkMonitor.isCurrentlyConnected()) {
            return enqueueAudioOffline(senderId, receiverId, audioFile, durationSeconds)
        }
        return attemptSendAudio(senderId, receiverId, audioFile, durationSeconds).fold(
            onSuccess = { Result.success(it) },
            onFailure = { error ->
                if (error is UnknownHostException || error is SocketTimeoutException) {
                    enqueueAudioOffline(senderId, receiverId, audioFile, durationSeconds)
                } else {
                    Result.failure(error)
                }
            }
        )
    }

    /**
     * Zopakuje odeslání všech čekajících zpráv v outboxu a vrátí, které se
     * povedly (dvojice lokální ID → skutečná zpráva ze serveru).
     * Úspěšně odeslané se z outboxu smažou, neúspěšné zůstanou pro další pokus.
     */
    suspend fun flushOutbox(): List<Pair<Int, Message>> {
        // With no outbox there is nothing to resend.
        val store = outboxStore ?: return emptyList()
        // While offline, no attempt is made, so items keep their attempt counts unchanged.
        if (networkMonitor != null && !networkMonitor.isCurrentlyConnected()) return emptyList()

        val resolved = mutableListOf<Pair<Int, Message>>()
        // Items are sent one at a time, in the order getAll returns them. One failure does not
        // stop the items after it.
        for (item in store.getAll()) {
            val result = try {
                when (item.type) {
                    // A text item with null content is sent as an empty string.
                    MessageType.TEXT -> attemptSendText(
                        item.senderId, item.receiverId, item.content.orEmpty()
                    )
                    MessageType.IMAGE -> {
                        val file = item.filePath?.let { File(it) }
                        if (file == null || !file.exists()) {
                            // An item whose file has vanished is removed without being added to
                            // the resolved list. The caller therefore gets no server message to
                            // replace that placeholder with.
                            store.remove(item.localId) // soubor zmizel → nejde to odeslat, smažeme
                            continue
                        }
                        attemptSendImage(item.senderId, item.receiverId, file)
                    }
                    MessageType.AUDIO -> {
                        val file = item.filePath?.let { File(it) }
                        if (file == null || !file.exists()) {
                            store.remove(item.localId)
                            continue
                        }
                        attemptSendAudio(
                            item.senderId, item.receiverId, file, item.durationSeconds ?: 0
                        )
                    }
                }
            } catch (e: Exception) {
                Result.failure(e)
            }

            // On success the item leaves the outbox and its local id is paired with the server
            // message. On any failure it stays in the outbox and its attempt counter goes up.
            result.getOrNull()?.let { message ->
                store.remove(item.localId)
                resolved.add(item.localId to message)
            } ?: store.incrementAttempts(item.localId)
        }
        return resolved
    }

    /**
     * Offline and network errors both give an empty user list rather than a failure.
     */
    suspend fun getAllowedUsers(userId: Int): Result<List<User>> {
        return try {
            // Offline není chyba – prostě žádný seznam uživatelů
            if (networkMonitor != null && !networkMonitor.isCurrentlyConnected()) {
                return Result.success(emptyList())
            }

            val response = apiService.getAllowedUsers(userId)
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(response.body()?.data ?: emptyList())
            } else {
                Result.failure(Exception(response.body()?.message ?: "Chyba při načítání uživatelů"))
            }
        } catch (e: Exception) {
            if (e is UnknownHostException || e is SocketTimeoutException) {
                Result.success(emptyList())
            } else {
                Result.failure(e)
            }
        }
    }

    /**
     * Načte počty nepřečtených zpráv pro každý chat daného uživatele.
     * Vrací mapu senderId → počet nepřečtených zpráv od daného odesílatele.
     */
    suspend fun getUnreadCounts(userId: Int): Result<Map<Int, Int>> {
        // Offline gives an empty map. Unlike the list loaders, an unknown host or a timeout here
        // becomes a failure with its own message.
        return try {
            if (networkMonitor != null && !networkMonitor.isCurrentlyConnected()) {
                return Result.success(emptyMap())
            }

            val response = apiService.getUnreadCounts(userId)
            if (response.isSuccessful && response.body()?.success == true) {
                val list = response.body()?.data ?: emptyList()
                val map = mutableMapOf<Int, Int>()
                // Each entry maps a sender to its unread count. If the server sends the same
                // senderId twice, the later entry overwrites the earlier one.
                for (dto in list) {
                    map[dto.senderId] = dto.unreadCount
                }
                Result.success(map)
            } else {
                Result.failure(Exception(response.body()?.message ?: "Chyba při načítání nepřečtených zpráv"))
            }
        } catch (e: Exception) {
            if (e is UnknownHostException || e is SocketTimeoutException) {
                Result.failure(Exception("Nepřečtené zprávy se nepodařilo načíst"))
            } else {
                Result.failure(e)
            }
        }
    }

    /**
     * There is no offline check and no translation of exceptions, so network errors come back in
     * their raw form.
     */
    suspend fun addContactByCode(userId: Int, contactCode: String): Result<User> {
        return try {
            val response = apiService.addContactByCode(userId, contactCode)
            if (response.isSuccessful && response.body()?.success == true) {
                response.body()?.data?.let {
                    Result.success(it)
                } ?: Result.failure(Exception("Chyba při zpracování odpovědi"))
            } else {
                Result.failure(Exception(response.body()?.message ?: "Chyba při přidávání kontaktu"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Returns the server's user list, or an empty list when data is null. All exceptions are
     * passed through unchanged.
     */
    suspend fun getAllUsers(currentUserId: Int): Result<List<User>> {
        return try {
            val response = apiService.getUsers(currentUserId)
            if (response.isSuccessful && response.body()?.success == true) {
                val users = response.body()?.data ?: emptyList()
                Result.success(users)
            } else {
                Result.failure(Exception(response.body()?.message ?: "Chyba načítání uživatelů"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Sends role.value rather than the enum itself. On success it returns the server's message, or
     * a default text confirming the role change.
     */
    suspend fun setUserRole(
        adminId: Int,
        userId: Int,
        role: UserRole
    ): Result<String> {
        return try {
            val response = apiService.setUserRole(adminId, userId, role.value)
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(response.body()?.message ?: "Role byla změněna")
            } else {
                Result.failure(Exception(response.body()?.message ?: "Chyba změny role"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Sends whether userId and targetUserId may chat with each other, and returns the server's
     * message on success.
     */
    suspend fun setChatPermission(
        adminId: Int,
        userId: Int,
        targetUserId: Int,
        canCommunicate: Boolean
    ): Result<String> {
        return try {
            val response = apiService.setChatPermission(adminId, userId, targetUserId, canCommunicate)
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(response.body()?.message ?: "Oprávnění bylo změněno")
            } else {
                Result.failure(Exception(response.body()?.message ?: "Chyba změny oprávnění"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Unlike the other calls, the ids go in a single request object.
     */
    suspend fun deleteMessage(messageId: Int, userId: Int): Result<String> {
        return try {
            val request = DeleteMessageRequest(messageId, userId)
            val response = apiService.deleteMessage(request)
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(response.body()?.message ?: "Zpráva byla smazána")
            } else {
                Result.failure(Exception(response.body()?.message ?: "Chyba při mazání zprávy"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Logs the HTTP code and the body for every call, whether it succeeds or fails.
     */
    suspend fun markMessageAsRead(messageId: Int, userId: Int): Result<String> {
        return try {
            Log.d("ChatRepository", "Volám markMessageAsRead pro zprávu $messageId, uživatel $userId")
            val response = apiService.markMessageAsRead(messageId, userId)
            Log.d("ChatRepository", "Odpověď serveru: ${response.code()}, tělo: ${response.body()}")
            
            if (response.isSuccessful && response.body()?.success == true) {
                Log.d("ChatRepository", "Zpráva $messageId úspěšně označena jako přečtená")
                Result.success(response.body()?.message ?: "Zpráva označena jako přečtená")
            } else {
                Log.e("ChatRepository", "Chyba serveru při označování zprávy $messageId: ${response.body()?.message}")
                Result.failure(Exception(response.body()?.message ?: "Chyba při označování zprávy jako přečtené"))
            }
        } catch (e: Exception) {
            Log.e("ChatRepository", "Síťová chyba při označování zprávy $messageId: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Sends one request per id, one after another, so N ids mean N round trips.
     */
    suspend fun markMessagesAsRead(messageIds: List<Int>, userId: Int): Result<String> {
        return try {
            Log.d("ChatRepository", "Označuji ${messageIds.size} zpráv jako přečtené pro uživatele $userId: $messageIds")
            
            // Pro každou zprávu voláme markMessageAsRead
            var successCount = 0
            var errorCount = 0
            
            for (messageId in messageIds) {
                // Every per-message failure is counted and logged, but it never stops the loop.
                markMessageAsRead(messageId, userId).fold(
                    onSuccess = { successCount++ },
                    onFailure = { 
                        errorCount++
                        Log.w("ChatRepository", "Chyba při označování zprávy $messageId: ${it.message}")
                    }
                )
            }
            
            // With no failures, the result is full success, and this includes an empty id list.
            // With some successes it is still a success, with the error count in the text; for
            // example, 5 ids with 2 failures gives a success that mentions 2 errors. Only when
            // every call fails is a failure returned.
            if (errorCount == 0) {
                Log.d("ChatRepository", "Všech ${messageIds.size} zpráv úspěšně označeno jako přečtené")
                Result.success("Všechny zprávy označeny jako přečtené")
            } else if (successCount > 0) {
                Log.w("ChatRepository", "Částečný úspěch: $successCount zpráv označeno, $errorCount chyb")
                Result.success("Některé zprávy označeny jako přečtené ($errorCount chyb)")
            } else {
                Log.e("ChatRepository", "Všechny zprávy selhaly při označování")
                Result.failure(Exception("Nepodařilo se označit žádnou zprávu jako přečtenou"))
            }
        } catch (e: Exception) {
            Log.e("ChatRepository", "Neočekávaná chyba při označování zpráv: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * page and limit go to the server unchanged. There is no offline pre-check, but unknown host
     * and timeout still turn into an empty success.
     */
    suspend fun getAdminGroupMessages(userId: Int, page: Int = 1, limit: Int = 50): Result<List<Message>> {
        return try {
            val response = apiService.getAdminGroupMessages(userId, page, limit)
            if (response.isSuccessful && response.body()?.success == true) {
                val messages = response.body()?.data ?: emptyList()
                Result.success(messages)
            } else {
                Result.failure(Exception(response.body()?.message ?: "Chyba při načítání zpráv admin skupiny"))
            }
        } catch (e: Exception) {
            if (e is UnknownHostException || e is SocketTimeoutException) {
                Result.success(emptyList())
            } else {
                Result.failure(e)
            }
        }
    }

    /**
     * type is passed through as a string and defaults to "text".
     */
    suspend fun sendAdminGroupMessage(senderId: Int, content: String, type: String = "text"): Result<Message> {
        return try {
            val response = apiService.sendAdminGroupMessage(senderId, content, type)
            if (response.isSuccessful && response.body()?.success == true) {
                response.body()?.data?.let {
                    Result.success(it)
                } ?: Result.failure(Exception("Chyba při zpracování odpovědi"))
            } else {
                Result.failure(Exception(response.body()?.message ?: "Chyba při odesílání zprávy do admin skupiny"))
            }
        } catch (e: Exception) {
            if (e is UnknownHostException || e is SocketTimeoutException) {
                Result.failure(Exception("Zkontrolujte internetové připojení"))
            } else {
                Result.failure(e)
            }
        }
    }

    /**
     * A null statistics payload in an otherwise successful response is reported as a processing
     * failure.
     */
    suspend fun getAdminStatistics(adminId: Int): Result<AdminStatistics> {
        return try {
            val response = apiService.getAdminStatistics(adminId)
            if (response.isSuccessful && response.body()?.success == true) {
                response.body()?.data?.let {
                    Result.success(it)
                } ?: Result.failure(Exception("Chyba při zpracování odpovědi"))
            } else {
                Result.failure(Exception(response.body()?.message ?: "Chyba při načítání statistik"))
            }
        } catch (e: Exception) {
            if (e is UnknownHostException || e is SocketTimeoutException) {
                Result.failure(Exception("Zkontrolujte internetové připojení"))
            } else {
                Result.failure(e)
            }
        }
    }

    /**
     * The response is never inspected. Any call that returns without throwing counts as success,
     * even with an HTTP error code.
     */
    suspend fun sendHeartbeat(userId: Int): Result<Unit> {
        return try {
            apiService.sendHeartbeat(userId)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun setAppearOffline(userId: Int, appearOffline: Boolean): Result<Unit> {
        return try {
            // The server receives the flag as 1 or 0 rather than a boolean.
            val response = apiService.setAppearOffline(userId, if (appearOffline) 1 else 0)
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(response.body()?.message ?: "Chyba"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun uploadAvatar(userId: Int, imageFile: File): Result<String> {
        return try {
            val userIdBody = userId.toString().toRequestBody("text/plain".toMediaTypeOrNull())
            val requestFile = imageFile.asRequestBody("image/*".toMediaTypeOrNull())
            val part = MultipartBody.Part.createFormData("avatar", imageFile.name, requestFile)

            val response = apiService.uploadAvatar(userIdBody, part)
            if (response.isSuccessful && response.body()?.success == true) {
                response.body()?.data?.let { Result.success(it) }
                    ?: Result.failure(Exception("Chybí URL avataru v odpovědi"))
            } else {
                Result.failure(Exception(response.body()?.message ?: "Chyba nahrání avataru"))
            }
        } catch (e: Exception) {
            if (e is UnknownHostException || e is SocketTimeoutException) {
                Result.failure(Exception("Zkontrolujte internetové připojení"))
            } else {
                Result.failure(e)
            }
        }
    }

    /**
     * Network errors become the check-your-connection failure, unlike getAllowedUsers, which
     * returns an empty list for them.
     */
    suspend fun getChatPermissions(adminId: Int): Result<List<ChatPermission>> {
        return try {
            val response = apiService.getChatPermissions(adminId)
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(response.body()?.data ?: emptyList())
            } else {
                Result.failure(Exception(response.body()?.message ?: "Chyba při načítání oprávnění"))
            }
        } catch (e: Exception) {
            if (e is UnknownHostException || e is SocketTimeoutException) {
                Result.failure(Exception("Zkontrolujte internetové připojení"))
            } else {
                Result.failure(e)
            }
        }
    }
}
