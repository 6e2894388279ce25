package com.jalvalix.chat.service

import android.content.Context
import android.util.Log
import com.jalvalix.chat.data.model.Message
import com.jalvalix.chat.data.offline.NetworkMonitor
import com.jalvalix.chat.data.repository.ChatRepository
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Synchronizace zpráv s adaptivním polling intervalem a exponenciálním backoffem při chybách
 */
class ChatSyncService(context: Context, private val repository: ChatRepository) {
    private var currentUserId: Int? = null
    private var currentPartnerId: Int? = null
    private var onMessagesUpdated: ((List<Message>) -> Unit)? = null
    // Nejvyšší ID zprávy, kterou sync zná ze serveru; vlastní odeslané zprávy ho neposouvají
    private var lastSyncedId = 0
    private var syncJob: Job? = null
    // Rodič jednorázových synchronizací; zastavení chatu je zruší i s ním
    private var syncNowParent = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var lastSyncTime = 0L
    
    // Monitor síťového připojení pro optimalizaci syncování
    private val networkMonitor = NetworkMonitor.getInstance(context)
    
    // Observable stavy - veřejné pro pozorování
    private val _newMessagesFlow = MutableStateFlow<List<Message>>(emptyList())
    val newMessagesFlow: StateFlow<List<Message>> = _newMessagesFlow.asStateFlow()
    
    private val _isActiveChatSyncing = MutableStateFlow(false)
    val isActiveChatSyncing: StateFlow<Boolean> = _isActiveChatSyncing.asStateFlow()
    
    /**
     * Spustí periodickou synchronizaci zpráv pro aktivní chat
     */
    fun startActiveChatSync(
        userId: Int, 
        partnerId: Int, 
        lastIdProvider: () -> Int = { 0 },
        onNewMessages: (List<Message>) -> Unit
    ) {
        // Cancels the previous loop before the fields it reads are overwritten with the new chat.
        stopActiveChatSync() // Ukončit předchozí sync, pokud existuje
        
        currentUserId = userId
        currentPartnerId = partnerId
        onMessagesUpdated = onNewMessages
        lastSyncedId = lastIdProvider()
        
        _isActiveChatSyncing.value = true
        lastSyncTime = System.currentTimeMillis()
        
        // Passing a fresh SupervisorJob makes it the parent, so this loop is not a child of
        // scope's job and stops only through syncJob.cancel() in stopActiveChatSync.
        syncJob = scope.launch(SupervisorJob()) {
            var currentInterval = MIN_SYNC_INTERVAL_MS
            var failureCount = 0
            
            while (isActive) {
                try {
                    // Zkontrolovat síťové připojení
                    if (!networkMonitor.isCurrentlyConnected()) {
                        // When offline, the loop waits the current interval without changing it or
                        // the failure count.
                        delay(currentInterval)
                        continue
                    }
                    
                    // syncMessages catches its own errors and returns null; a null counts as a
                    // failure, so the backoff below applies to failed fetches too.
                    val messages = syncMessages() ?: throw IllegalStateException("Synchronizace selhala")
                    failureCount = 0  // Reset chyb
                    
                    // Adaptivní interval - pokud máme nové zprávy, zrychlit synchronizaci
                    // Empty results add 1 s each, so 3000 reaches the 15000 cap after 12 empty
                    // syncs.
                    if (messages.isNotEmpty()) {
                        // Nové zprávy - zrychlit synchronizaci
                        currentInterval = MIN_SYNC_INTERVAL_MS
                        Log.d(TAG, "Nové zprávy detekovány (${messages.size}), zrychluji polling")
                    } else {
                        // Žádné nové zprávy - pomalu zpomalit až na max interval
                        currentInterval = (currentInterval + 1000).coerceAtMost(MAX_SYNC_INTERVAL_MS)
                    }
                    
                    // Čekat před další synchronizací
                    delay(currentInterval)
                } catch (e: CancellationException) {
                    // Ukončení corutíny - normální chování
                    break
                } catch (e: Exception) {
                    Log.e(TAG, "Chyba při synchronizaci zpráv: ${e.message}", e)
                    failureCount++
                    
                    // Exponenciální backoff při chybách
                    val backoffDelay = (MIN_SYNC_INTERVAL_MS * (2.0.pow(failureCount.coerceAtMost(6)))).toLong()
                        .coerceAtMost(60000) // Max 1 minuta
                    
                    delay(backoffDelay)
                }
            }
        }
    }
    
    /**
     * Provede synchronizaci zpráv
     * @return Seznam načtených zpráv nebo null při chybě či bez aktivního chatu
     */
    private suspend fun syncMessages(): List<Message>? {
        val userId = currentUserId ?: return null
        val partnerId = currentPartnerId ?: return null
        // A lastId of 0 or less loads the whole conversation instead of only newer messages.
        val lastId = lastSyncedId
        
        try {
            // Získat zprávy - buď všechny nebo jen nové
            val result = if (lastId > 0) {
                // Načíst jen zprávy novější než lastId
                repository.getNewMessagesSince(userId, partnerId, lastId)
            } else {
                repository.getMessages(userId, partnerId)
            }
            
            if (result.isFailure) {
                Log.e(TAG, "Chyba při načítání zpráv: ${result.exceptionOrNull()?.message}")
                return null
            }
            
            val messages = result.getOrThrow()
            // Ascending id order puts the newest message last in both the callback and the flow.
            val sortedMessages = messages.sortedBy { it.id }
            
            // Aktualizovat observable tok a callback
            if (sortedMessages.isNotEmpty() && coroutineContext.isActive) {
                // The callback runs on the main thread, and the flow is updated only after it
                // returns. A sync cancelled by a chat switch runs none of this block.
                withContext(Dispatchers.Main) {
                    lastSyncedId = maxOf(lastSyncedId, sortedMessages.last().id)
                    onMessagesUpdated?.invoke(sortedMessages)
                }
                _newMessagesFlow.value = sortedMessages
            }
            
            lastSyncTime = System.currentTimeMillis()
            return sortedMessages
        } catch (e: CancellationException) {
            // Ukončení corutíny - předat výš
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Neočekávaná chyba při synchronizaci: ${e.message}")
            return null
        }
    }
    
    /**
     * Provede jednorázovou okamžitou synchronizaci zpráv
     */
    fun syncNow() {
        if (_isActiveChatSyncing.value) {
            scope.launch(syncNowParent) {
                try {
                    syncMessages()
                } catch (e: CancellationException) {
                    // Ukončení corutíny - normální chování
                } catch (e: Exception) {
                    Log.e(TAG, "Chyba při okamžité synchronizaci: ${e.message}")
                }
            }
        }
    }
    
    /**
     * Zastaví periodickou synchronizaci aktivního chatu
     */
    fun stopActiveChatSync() {
        // Clearing the flag first stops syncNow from launching new one-off syncs.
        _isActiveChatSyncing.value = false
        syncJob?.cancel()
        syncNowParent.cancel()
        syncNowParent = SupervisorJob()
        currentUserId = null
        currentPartnerId = null
        onMessagesUpdated = null
    }
    
    /**
     * Nastaví uživatele a označí synchronizaci jako aktivní
     */
    fun startActiveChatSync(userId: Int) {
        // Only the user is set, so syncMessages returns null without a partner and no polling loop
        // starts.
        currentUserId = userId
        _isActiveChatSyncing.value = true
    }
    
    /**
     * Vyčistí prostředky
     */
    fun cleanup() {
        stopActiveChatSync()
        // After this the scope cannot launch again, so the service must not be restarted.
        scope.cancel()
    }
    
    companion object {
        private const val TAG = "ChatSyncService"
        
        // Adaptivní polling intervaly
        private const val MIN_SYNC_INTERVAL_MS = 3000L // Minimální interval mezi syncmi (3s)
        private const val MAX_SYNC_INTERVAL_MS = 15000L // Maximální interval mezi syncmi (15s)
    }
}
