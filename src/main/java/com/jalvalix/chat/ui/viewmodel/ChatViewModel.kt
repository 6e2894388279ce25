/*
 * Keeps the chat screen's state in StateFlows and updates it from repository results, a background
 * sync service and a network monitor. The message list is the central shared state. Sends append
 * the message the repository returns, sync callbacks merge in new messages, paging adds older
 * ones, and an outbox flush swaps local placeholders for server copies. Each of these writers
 * re-sorts the list by id. A 30-second global loop sends a heartbeat, fetches unread counts,
 * refreshes contacts every second cycle and retries the outbox, but it only acts after
 * loadAllowedUsers has set the current user id. Network changes flip isOffline and start an outbox
 * retry on reconnect, while pause, resume and onCleared stop and restart the loops.
 */
package com.jalvalix.chat.ui.viewmodel

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalvalix.chat.data.model.Message
import com.jalvalix.chat.data.model.User
import com.jalvalix.chat.data.model.UserRole
import com.jalvalix.chat.data.offline.MessageOutboxStore
import com.jalvalix.chat.data.offline.NetworkMonitor
import com.jalvalix.chat.data.repository.ChatRepository
import com.jalvalix.chat.service.ChatSyncService
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The context is used after construction as well: getCurrentUserId and registerActiveChat open the
 * chat_sync shared preferences on every call, and the sync service and network monitor are built
 * from it.
 */
class ChatViewModel(
    internal val repository: ChatRepository,
    private val context: Context
) : ViewModel() {
    
    /**
     * Every writer in this class leaves the list in ascending id order: adds re-sort, and the
     * filter in deleteMessage keeps the existing order.
     */
    internal val _messages = MutableStateFlow<List<Message>>(emptyList())
    val messages: StateFlow<List<Message>> = _messages.asStateFlow()
    
    /**
     * Gate for loadOlderMessages, which returns at once while this is false; a page keeps it true
     * only when the repository reports more and the page itself is non-empty.
     */
    internal val _hasMoreMessages = MutableStateFlow(false)
    val hasMoreMessages: StateFlow<Boolean> = _hasMoreMessages.asStateFlow()
    
    /**
     * Guards against overlapping page requests: it is set before the request is launched and
     * cleared after its result is handled.
     */
    private val _isLoadingOlderMessages = MutableStateFlow(false)
    val isLoadingOlderMessages: StateFlow<Boolean> = _isLoadingOlderMessages.asStateFlow()
    
    private val _allowedUsers = MutableStateFlow<List<User>>(emptyList())
    val allowedUsers: StateFlow<List<User>> = _allowedUsers.asStateFlow()
    
    private val _allUsers = MutableStateFlow<List<User>>(emptyList())
    val allUsers: StateFlow<List<User>> = _allUsers.asStateFlow()
    
    /**
     * Shared by user loading, sending and admin-group calls, so the outcome of the most recent of
     * these operations overwrites any earlier one.
     */
    internal val _chatState = MutableStateFlow<ChatState>(ChatState.Initial)
    val chatState: StateFlow<ChatState> = _chatState.asStateFlow()
    
    /**
     * The open conversation's partner. retryPendingMessages uses its id to decide whether an
     * unmatched server message belongs in the list, and resumeForegroundSync restarts chat sync
     * for it.
     */
    private val _selectedUser = MutableStateFlow<User?>(null)
    val selectedUser: StateFlow<User?> = _selectedUser.asStateFlow()
    
    // Background sync service
    internal val syncService = ChatSyncService(context, repository)

    // Network monitor pro offline detekci
    internal val networkMonitor = NetworkMonitor.getInstance(context)

    /**
     * Holds the negation of the last value emitted by networkMonitor.isOnline(); it stays false
     * until the first emission arrives.
     */
    internal val _isOffline = MutableStateFlow(false)
    val isOffline: StateFlow<Boolean> = _isOffline.asStateFlow()
    
    // Expose sync service newMessagesFlow for UI
    val newMessagesFlow: StateFlow<List<Message>> = syncService.newMessagesFlow
    /**
     * Both flows come straight from the sync service. isActiveChatSyncing also stops
     * resumeForegroundSync from starting a second chat sync.
     */
    val isActiveChatSyncing: StateFlow<Boolean> = syncService.isActiveChatSyncing
    
    // Unread messages counts
    private val _unreadCounts = MutableStateFlow<Map<Int, Int>>(emptyMap())
    /**
     * The whole map is replaced on each successful fetch in updateUnreadCounts; after a failure
     * the previous map stays as it was.
     */
    val unreadCounts: StateFlow<Map<Int, Int>> = _unreadCounts.asStateFlow()

    // Globální sync coroutine — groupuje allowed-users refresh a heartbeat
    private var globalSyncJob: Job? = null
    /**
     * Only loadAllowedUsers sets this. The global loop and resumeForegroundSync do nothing for a
     * user while it is null.
     */
    private var currentUserId: Int? = null
    
    // Appear offline state
    private val _appearOffline = MutableStateFlow(false)
    /**
     * Toggled optimistically by toggleAppearOffline and seeded without a backend call by
     * initAppearOffline.
     */
    val appearOffline: StateFlow<Boolean> = _appearOffline.asStateFlow()

    /**
     * The collector runs for as long as viewModelScope is alive. Each emission of true launches a
     * retry, so several online emissions in a row each start a separate flush.
     */
    init {
        // Sleduj změny síťového stavu a při návratu online spusť dohánění
        viewModelScope.launch {
            networkMonitor.isOnline().collect { isOnline ->
                _isOffline.value = !isOnline
                if (isOnline) {
                    Log.d("ChatViewModel", "Síť zpět — spouštím dohánění fronty")
                    retryPendingMessages()
                }
            }
        }
    }
    
    // Nastaví stav sledování (bez API volání)
    fun initAppearOffline(value: Boolean) {
        // Sets only the local flow, for example to match a value already known from the user's
        // profile, and sends nothing to the backend.
        _appearOffline.value = value
    }

    // Přepne stav sledování a uloží na backend
    fun toggleAppearOffline(userId: Int) {
        // The flip happens before the request so the UI reacts at once. If setAppearOffline
        // throws, the catch restores the previous value: false is shown as true, then reverts to
        // false.
        val newValue = !_appearOffline.value
        _appearOffline.value = newValue
        viewModelScope.launch {
            try {
                repository.setAppearOffline(userId, newValue)
            } catch (e: Exception) {
                // Rollback při chybě
                _appearOffline.value = !newValue
                Log.e("ChatViewModel", "Chyba při nastavení appear_offline: ${e.message}")
            }
        }
    }

    /**
     * Pokus o odeslání zpráv z lokální outbox fronty.
     * Voláno automaticky při návratu online nebo při sync cyklu.
     */
    fun retryPendingMessages() {
        // Each call launches its own coroutine, and calls come both from the network collector in
        // init and from the global loop.
        viewModelScope.launch {
            try {
                // Each resolved pair maps a local outbox id to the message the server stored. The
                // local placeholder is swapped in place when it is still in the list. If it is
                // gone, for example after leaving the chat, the server message is appended
                // instead, but only to the chat it was sent to.
                val resolved = repository.flushOutbox()
                // An empty result means nothing was flushed, so the list is not written and no
                // sync is triggered.
                if (resolved.isNotEmpty()) {
                    val current = _messages.value.toMutableList()
                    resolved.forEach { (localId, serverMessage) ->
                        val index = current.indexOfFirst { it.id == localId }
                        // Example: a placeholder with local id L sits at index 3 and resolves to
                        // server id 812. The server message replaces it in the same slot, and the
                        // sort then moves it to its id position.
                        if (index >= 0) current[index] = serverMessage
                        else if (serverMessage.receiverId == _selectedUser.value?.id) current.add(serverMessage)
                    }
                    // distinctBy keeps the first copy in list order, so if sync has already merged
                    // id 812, the duplicate is removed rather than shown twice.
                    _messages.value = current.distinctBy { it.id }.sortedBy { it.id }
                    // Spusť sync pro potvrzení serveru a získání příchozích zpráv
                    syncService.syncNow()
                }
            } catch (e: Exception) {
                Log.e("ChatViewModel", "Chyba při odesílání z offline fronty: ${e.message}")
            }
        }
    }

    /**
     * Obnoví foreground sync po návratu aplikace popředí.
     */
    fun resumeForegroundSync() {
        // A new global loop starts only when none exists or the previous one has finished, so an
        // already running loop keeps its cycle count.
        if (globalSyncJob == null || !globalSyncJob!!.isActive) {
            startGlobalMessageSync()
        }
        val userId = currentUserId
        val partnerId = _selectedUser.value?.id
        // Chat sync restarts only when both ids are known and the sync service reports that no
        // active chat sync is running.
        if (userId != null && partnerId != null && !isActiveChatSyncing.value) {
            startChatSync(userId, partnerId)
        }
    }

    /**
     * Pozastaví foreground sync při přechodu na pozadí.
     */
    fun pauseForegroundSync() {
        globalSyncJob?.cancel()
        // Setting the job to null makes the null check in resumeForegroundSync start a fresh loop
        // later.
        globalSyncJob = null
        syncService.stopActiveChatSync()
    }

    // Globální synchronizace: heartbeat, nepřečtené zprávy, kontakty a offline fronta
    private fun startGlobalMessageSync() {
        // Cancels any earlier loop first, so only one global loop runs at a time.
        globalSyncJob?.cancel()
        globalSyncJob = viewModelScope.launch {
            var syncCycle = 0
            // The loop ends only by cancellation. If cancellation is thrown from the first delay,
            // it is caught below and logged, and the second delay throws again, which ends the
            // coroutine.
            while (true) {
                try {
                    // Synchronizuj pouze pokud je síť dostupná
                    if (networkMonitor.isCurrentlyConnected()) {
                        val userId = currentUserId
                        // The in-memory id must match the id stored under current_user_id in
                        // chat_sync. If the stored id is missing or belongs to another user, the
                        // cycle is skipped but still counted.
                        if (userId != null && userId == getCurrentUserId()) {
                            // Heartbeat — aktualizuj last_active na serveru
                            repository.sendHeartbeat(userId)
                            updateUnreadCounts(userId)
                            // Kontakty obnov každý 1 minutu (2 cykly * 30s)
                            if (syncCycle % 2 == 0) {
                                refreshAllowedUsersQuiet(userId)
                            }
                            // Pokud jsou zprávy ve frontě, zkus je odeslat
                            if (repository.hasPendingOutboxMessages()) {
                                retryPendingMessages()
                            }
                        }
                    }
                    // The counter also advances while offline or skipped, so the refresh cadence
                    // follows elapsed cycles rather than successful syncs.
                    syncCycle++
                    delay(30000L) // 30 sekund
                } catch (e: Exception) {
                    Log.e("ChatViewModel", "Chyba při globální synchronizaci: ${e.message}", e)
                    delay(30000L)
                }
            }
        }
    }

    // Tiše obnoví seznam povolených uživatelů bez nastavení loading stavu
    private suspend fun refreshAllowedUsersQuiet(userId: Int) {
        try {
            repository.getAllowedUsers(userId).onSuccess { users ->
                val adminUserExists = users.any { it.username == "admin" }
                val finalUsers = if (!adminUserExists) {
                    val adminUser = User(
                        id = 1, username = "admin", email = "admin@localhost",
                        role = UserRole.ADMIN, profileImage = null, isOnline = true,
                        lastActive = "2025-09-18 00:00:00", lastLogin = null, uniqueCode = "ADMIN_USER"
                    )
                    users + adminUser
                } else users
                // Aktualizuj pouze pokud se změnila sada ID kontaktů (přidání / odebrání)
                val currentIds = _allowedUsers.value.map { it.id }.toSet()
                val newIds = finalUsers.map { it.id }.toSet()
                if (currentIds != newIds) {
                    _allowedUsers.value = finalUsers
                    Log.d("ChatViewModel", "Kontakty auto-obnoveny: ${finalUsers.size}")
                }
            }
        } catch (e: Exception) {
            Log.e("ChatViewModel", "refreshAllowedUsersQuiet chyba: ${e.message}", e)
        }
    }

    private suspend fun updateUnreadCounts(userId: Int) {
        try {
            // A failure returned as a Result is logged in onFailure, and a thrown exception is
            // logged by the outer catch; in both cases the counts stay unchanged.
            repository.getUnreadCounts(userId)
                .onSuccess { counts ->
                    _unreadCounts.value = counts
                }
                .onFailure { error ->
                    Log.e("ChatViewModel", "Chyba při načítání počtů nepřečtených zpráv: ${error.message}", error)
                }
        } catch (e: Exception) {
            Log.e("ChatViewModel", "Chyba při aktualizaci nepřečtených zpráv: ${e.message}", e)
        }
    }
    
    private fun getCurrentUserId(): Int? {
        val prefs = context.getSharedPreferences("chat_sync", Context.MODE_PRIVATE)
        val userId = prefs.getInt("current_user_id", -1)
        // -1 is the default for a missing key and is mapped to null, so getCurrentUserId() never
        // equals a set currentUserId until the key is stored.
        return if (userId != -1) userId else null
    }
    
    
    // Public method to refresh active chat if it's open
    fun refreshActiveChat() {
        // Does nothing unless a partner is selected and loadAllowedUsers has already stored the
        // user id; the reload itself is delegated to loadMessages.
        _selectedUser.value?.let { selectedUser ->
            currentUserId?.let { userId ->
                loadMessages(userId, selectedUser.id)
            }
        }
    }
    
    
    fun loadAllowedUsers(userId: Int) {
        // The id is stored synchronously before the fetch, so the global loop can use it even
        // while the contact request is still in flight.
        currentUserId = userId
        _chatState.value = ChatState.Loading
        
        viewModelScope.launch {
            repository.getAllowedUsers(userId)
                .onSuccess { users ->
                    // Ensure admin user is always included
                    val adminUserExists = users.any { it.username == "admin" }
                    val finalUsers = if (!adminUserExists) {
                        // Create a fallback admin user if not included
                        val adminUser = User(
                            id = 1,
                            username = "admin",
                            email = "admin@localhost",
                            role = UserRole.ADMIN,
                            profileImage = null,
                            isOnline = true,
                            lastActive = "2025-09-18 00:00:00",
                            lastLogin = null,
                            uniqueCode = "ADMIN_USER"
                        )
                        users + adminUser
                    } else {
                        users
                    }
                    
                    _allowedUsers.value = finalUsers
                    // After a successful load the sync service is started with the user id alone;
                    // no partner id or callback is passed at this point.
                    _chatState.value = ChatState.Success
                    
                    // Start active chat sync when allowed users are loaded
                    syncService.startActiveChatSync(userId)
                }
                .onFailure { error ->
                    _chatState.value = ChatState.Error(error.message ?: "Chyba načítání uživatelů")
                }
        }
    }
    
    /**
     * A failure here writes an Error into the shared chat state, while a success leaves that state
     * untouched.
     */
    fun loadAllUsers(currentUserId: Int) {
        viewModelScope.launch {
            repository.getAllUsers(currentUserId)
                .onSuccess { users ->
                    _allUsers.value = users
                }
                .onFailure { error ->
                    _chatState.value = ChatState.Error(error.message ?: "Chyba načítání všech uživatelů")
                }
        }
    }
    
    /**
     * The caller's onSuccess runs before the reload, and the reload then sets the chat state to
     * Loading until the new list arrives.
     */
    fun addContactByCode(
        userId: Int,
        contactCode: String,
        onSuccess: (User) -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            repository.addContactByCode(userId, contactCode)
                .onSuccess { user ->
                    onSuccess(user)
                    // Reload allowed users to include the new contact
                    loadAllowedUsers(userId)
                }
                .onFailure { error ->
                    onError(error.message ?: "Chyba při přidávání kontaktu")
                }
        }
    }
    
    /**
     * Spustí foreground chat sync pro aktivní konverzaci.
     */
    internal fun startChatSync(userId: Int, partnerId: Int) {
        // The sync service calls lastIdProvider to learn where to resume. Outbox placeholders are
        // excluded so their local ids never become the resume point. Example: ids 40, 41 and one
        // local id give 41, and an empty list gives 0.
        syncService.startActiveChatSync(
            userId = userId,
            partnerId = partnerId,
            lastIdProvider = { _messages.value.filterNot { MessageOutboxStore.isLocalId(it.id) }.maxOfOrNull { it.id } ?: 0 },
            onNewMessages = { newMessages ->
                addNewMessages(newMessages)
            }
        )
    }
    
    fun loadOlderMessages(userId: Int, withUserId: Int) {
        // Returns while a page is already loading or no more pages are expected.
        if (_isLoadingOlderMessages.value || !_hasMoreMessages.value) return
        
        val currentMessages = _messages.value
        if (currentMessages.isEmpty()) return
        
        // Use min ID instead of first element to ensure correct pagination
        val oldestMessageId = currentMessages.minOfOrNull { it.id }
        if (oldestMessageId == null) return
        
        // Set before launching, so a second call made before the coroutine starts already returns
        // early.
        _isLoadingOlderMessages.value = true
        
        viewModelScope.launch {
            repository.getMessagesBeforeId(userId, withUserId, oldestMessageId, limit = 50)
                .onSuccess { (olderMessages, hasMore) ->
                    if (olderMessages.isNotEmpty()) {
                        // Add older messages at the beginning, ensuring no duplicates
                        val allMessages = (olderMessages + _messages.value).distinctBy { it.id }.sortedBy { it.id }
                        _messages.value = allMessages
                    }
                    
                    // Update hasMore based on returned messages count
                    _hasMoreMessages.value = hasMore && olderMessages.isNotEmpty()
                }
                .onFailure { error ->
                    Log.e("ChatViewModel", "Chyba při načítání starších zpráv: ${error.message}")
                }
            // Reached after either branch, which lets the next page request through.
            _isLoadingOlderMessages.value = false
        }
    }
    
    /**
     * Označí konverzaci jako aktivní v SharedPreferences (pro sync service).
     */
    private fun registerActiveChat(userId: Int, partnerId: Int) {
        try {
            val prefs = context.getSharedPreferences("chat_sync", Context.MODE_PRIVATE)
            val activeChats = prefs.getStringSet("active_chats", mutableSetOf()) ?: mutableSetOf()
            // Example: user 7 and partner 12 give the key 7_12, which is added to the string set
            // stored under active_chats.
            val chatKey = "${userId}_${partnerId}"
            activeChats.add(chatKey)
            prefs.edit().putStringSet("active_chats", activeChats).apply()
        } catch (e: Exception) {
            Log.e("ChatViewModel", "Chyba při registraci aktivního chatu: ${e.message}")
        }
    }
    
    /**
     * Odeslat textovou zprávu (offline-first: uloží do outboxu a vrátí okamžitě)
     */
    fun sendTextMessage(senderId: Int, receiverId: Int, content: String) {
        // The repository returns a pending placeholder, which is shown at once. When offline, it
        // stays in the outbox until reconnect or until the global loop sees pending messages.
        viewModelScope.launch {
            repository.sendTextMessage(senderId, receiverId, content)
                .onSuccess { pendingMessage ->
                    Log.d(
                        "ChatViewModel",
                        "Zpráva uložena do offline fronty (id=${pendingMessage.id}), přidávám do UI"
                    )
                    // Přidej zprávu do UI okamžitě — stav bude "pending"
                    val currentMessages = _messages.value.toMutableList()
                    currentMessages.add(pendingMessage)
                    _messages.value = currentMessages.sortedBy { it.id }

                    // Pokud jsme online, spusť sync pro okamžité potvrzení ze serveru
                    if (networkMonitor.isCurrentlyConnected()) {
                        syncService.syncNow()
                    }
                }
                .onFailure { error ->
                    Log.e("ChatViewModel", "Chyba při ukládání zprávy do fronty: ${error.message}")
                    _chatState.value = ChatState.Error(error.message ?: "Chyba odesílání zprávy")
                }
        }
    }
    
    /**
     * Nahraje obrázek a odešle zprávu s odkazem
     */
    fun sendImageMessage(senderId: Int, receiverId: Int, imageFile: File) {
        // Unlike text messages, the returned message is appended and syncNow is called without a
        // connectivity check; a failure sets the shared Error state.
        viewModelScope.launch {
            repository.sendImageMessage(senderId, receiverId, imageFile)
                .onSuccess { message ->
                    // Přidat zprávu do seznamu lokálně
                    val currentMessages = _messages.value.toMutableList()
                    currentMessages.add(message)
                    _messages.value = currentMessages.sortedBy { it.id }
                    
                    // Trigger sync to get any new messages
                    syncService.syncNow()
                }
                .onFailure { error ->
                    _chatState.value = ChatState.Error(error.message ?: "Chyba odesílání obrázku")
                }
        }
    }
    
    /**
     * Nahraje hlasovou zprávu a odešle ji s odkazem
     */
    fun sendAudioMessage(senderId: Int, receiverId: Int, audioFile: File, durationSeconds: Int) {
        // Same flow as images: the returned message is appended, syncNow is called, and a failure
        // becomes a shared Error state.
        viewModelScope.launch {
            repository.sendAudioMessage(senderId, receiverId, audioFile, durationSeconds)
                .onSuccess { message ->
                    // Přidat zprávu do seznamu lokálně
                    val currentMessages = _messages.value.toMutableList()
                    currentMessages.add(message)
                    _messages.value = currentMessages.sortedBy { it.id }
                    
                    // Trigger sync to get any new messages
                    syncService.syncNow()
                }
                .onFailure { error ->
                    _chatState.value = ChatState.Error(error.message ?: "Chyba odesílání hlasové zprávy")
                }
        }
    }
    
    /**
     * Only records the partner; loading messages and starting chat sync happen elsewhere.
     */
    fun selectUser(user: User) {
        _selectedUser.value = user
    }
    
    fun clearSelectedUser() {
        _selectedUser.value = null
        // Emptying the list here is why retryPendingMessages later appends a flushed message only
        // when it was sent to the currently selected partner.
        _messages.value = emptyList()
        
        // Stop active chat sync when user leaves chat
        syncService.stopActiveChatSync()
    }
    
    // Method to add new messages from sync service
    fun addNewMessages(newMessages: List<Message>) {
        // Existing copies win on duplicate ids. Example: current ids 10 and 11 plus new ids 11 and
        // 12 give 10, 11, 12, with the old copy of 11 kept.
        if (newMessages.isNotEmpty()) {
            val currentMessages = _messages.value.toMutableList()
            newMessages.forEach { newMessage ->
                // Check if message already exists
                if (!currentMessages.any { it.id == newMessage.id }) {
                    currentMessages.add(newMessage)
                }
            }
            _messages.value = currentMessages.sortedBy { it.id }
        }
    }
    
    /**
     * On success the caller is told first, then all users are reloaded so the new role shows up in
     * allUsers.
     */
    fun setUserRole(adminId: Int, userId: Int, role: UserRole, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            repository.setUserRole(adminId, userId, role)
                .onSuccess { message ->
                    onResult(true, message)
                    // Reload all users to reflect changes
                    loadAllUsers(adminId)
                }
                .onFailure { error ->
                    onResult(false, error.message ?: "Chyba změny role")
                }
        }
    }
    
    fun setChatPermission(
        adminId: Int,
        userId: Int,
        targetUserId: Int,
        canCommunicate: Boolean,
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            repository.setChatPermission(adminId, userId, targetUserId, canCommunicate)
                .onSuccess { message ->
                    onResult(true, message)
                }
                .onFailure { error ->
                    onResult(false, error.message ?: "Chyba změny oprávnění")
                }
        }
    }
    
    /**
     * The message is removed from the local list only after the repository reports success; on
     * failure the list is unchanged and the shared state becomes Error.
     */
    fun deleteMessage(messageId: Int, userId: Int) {
        viewModelScope.launch {
            repository.deleteMessage(messageId, userId)
                .onSuccess {
                    // Remove message from local state immediately for better UX
                    _messages.value = _messages.value.filter { it.id != messageId }
                }
                .onFailure { error ->
                    _chatState.value = ChatState.Error(error.message ?: "Chyba při mazání zprávy")
                }
        }
    }
    
    /**
     * Označit zprávu jako přečtenou
     */
    fun markMessageAsRead(messageId: Int, userId: Int) {
        viewModelScope.launch {
            try {
                repository.markMessageAsRead(messageId, userId)
                    .onSuccess { message ->
                        Log.d("ChatViewModel", "Zpráva $messageId označena jako přečtená: $message")
                    }
                    .onFailure { error ->
                        Log.e("ChatViewModel", "Chyba při označování zprávy $messageId jako přečtené: ${error.message}")
                    }
            } catch (e: Exception) {
                Log.e("ChatViewModel", "Neočekávaná chyba při označování zprávy $messageId: ${e.message}")
            }
        }
    }
    
    /**
     * Označit všechny zprávy v konverzaci jako přečtené
     */
    fun markAllMessagesAsRead(userId: Int) {
        viewModelScope.launch {
            try {
                // Unread here means not marked read and not sent by this user. The local list is
                // not changed afterwards, so the isRead flags update only when the messages are
                // reloaded.
                val unreadMessages = _messages.value.filter { !it.isRead && it.senderId != userId }
                if (unreadMessages.isNotEmpty()) {
                    Log.d("ChatViewModel", "Označuji ${unreadMessages.size} zpráv jako přečtené pro uživatele $userId")
                    
                    // Označit všechny nepřečtené zprávy jako přečtené najednou
                    val messageIds = unreadMessages.map { it.id }
                    repository.markMessagesAsRead(messageIds, userId)
                        .onSuccess { message ->
                            Log.d("ChatViewModel", "Zprávy označeny jako přečtené: $message")
                        }
                        .onFailure { error ->
                            Log.e("ChatViewModel", "Chyba při označování zpráv jako přečtené: ${error.message}")
                        }
                        
                } else {
                    Log.d("ChatViewModel", "Žádné nepřečtené zprávy k označení pro uživatele $userId")
                }
            } catch (e: Exception) {
                Log.e("ChatViewModel", "Neočekávaná chyba při označování zpráv: ${e.message}")
            }
        }
    }
    
    /**
     * Načíst zprávy ze skupiny admin
     */
    fun loadAdminGroupMessages(userId: Int) {
        // On success the whole list is replaced, sorted by id.
        _chatState.value = ChatState.Loading
        
        viewModelScope.launch {
            repository.getAdminGroupMessages(userId)
                .onSuccess { messages ->
                    _messages.value = messages.sortedBy { it.id }
                    _chatState.value = ChatState.Success
                }
                .onFailure { error ->
                    _chatState.value = ChatState.Error(error.message ?: "Chyba načítání zpráv admin skupiny")
                }
        }
    }
    
    /**
     * Odeslat zprávu všem adminům (individuální zprávy) s fallback na admin skupinu
     */
    fun sendMessageToAllAdmins(senderId: Int, content: String) {
        viewModelScope.launch {
            _chatState.value = ChatState.Loading

            try {
                // Najdi všechny adminy mezi načtenými uživateli
                val adminUsers = _allUsers.value.filter { it.role == UserRole.ADMIN }

                if (adminUsers.isEmpty()) {
                    // Fallback - pokud se nenajdou admini, zkus admin skupinu
                    sendAdminGroupMessage(senderId, content)
                    return@launch
                }

                // Odešli zprávu každému adminovi zvlášť jako individuální konverzaci
                var successCount = 0
                val errors = mutableListOf<String>()

                adminUsers.forEach { admin ->
                    if (admin.id != senderId) { // Neposílat sám sobě
                        repository.sendTextMessage(senderId, admin.id, content)
                            .onSuccess {
                                successCount++
                            }
                            .onFailure { error ->
                                errors.add("Chyba odeslání pro ${admin.username}: ${error.message}")
                            }
                    }
                }

                // At least one admin accepted the message. The group messages are then reloaded,
                // which sets Loading and then Success again, and a sync is triggered.
                if (successCount > 0) {
                    _chatState.value = ChatState.Success
                    // Znovu načti zprávy v admin konverzaci
                    loadAdminGroupMessages(senderId)
                    // Trigger sync
                    syncService.syncNow()
                } else {
                    // Pokud všechny individuální pokusy selhaly, zkus admin skupinu
                    Log.w("ChatViewModel", "Všechny individuální pokusy selhaly, zkouším zálohní metodu")
                    sendAdminGroupMessage(senderId, content)
                }

            } catch (e: Exception) {
                Log.e("ChatViewModel", "Chyba v sendMessageToAllAdmins: ${e.message}", e)
                _chatState.value = ChatState.Error("Neočekávaná chyba: ${e.message}")
            }
        }
    }
    
    /**
     * Odeslat zprávu do skupiny admin
     */
    fun sendAdminGroupMessage(senderId: Int, content: String) {
        // The returned message is appended locally and sorted by id, and a sync is triggered so
        // the server copy is confirmed.
        viewModelScope.launch {
            _chatState.value = ChatState.Loading
            
            repository.sendAdminGroupMessage(senderId, content)
                .onSuccess { message ->
                    // Přidat zprávu lokálně
                    val currentMessages = _messages.value.toMutableList()
                    currentMessages.add(message)
                    _messages.value = currentMessages.sortedBy { it.id }
                    
                    _chatState.value = ChatState.Success
                    
                    // Trigger sync
                    syncService.syncNow()
                }
                .onFailure { error ->
                    Log.e("ChatViewModel", "Chyba při odesílání admin zprávy: ${error.message}", error)
                    _chatState.value = ChatState.Error(error.message ?: "Chyba při odesílání zprávy do admin skupiny")
                }
        }
    }
    
    /**
     * Check if current chat is admin group chat
     */
    fun isAdminGroupChat(targetUser: User): Boolean {
        // An admin-group chat is recognised only by the sentinel id -1 combined with the
        // ADMIN_GROUP code; either one alone does not match.
        return targetUser.id == -1 && targetUser.uniqueCode == "ADMIN_GROUP"
    }
    
    /**
     * Stops chat sync, unregisters the network callback and cancels the global loop; coroutines
     * still running in viewModelScope are cancelled together with the scope when the ViewModel is
     * cleared.
     */
    override fun onCleared() {
        super.onCleared()
        syncService.stopActiveChatSync()
        networkMonitor.unregisterCallback()
        globalSyncJob?.cancel()
    }
}
