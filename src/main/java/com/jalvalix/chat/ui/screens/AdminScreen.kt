package com.jalvalix.chat.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jalvalix.chat.data.model.AdminStatistics
import com.jalvalix.chat.data.model.ChatPermission
import com.jalvalix.chat.data.model.User
import com.jalvalix.chat.data.model.UserRole
import com.jalvalix.chat.data.repository.ChatRepository
import com.jalvalix.chat.network.NetworkModule
import com.jalvalix.chat.ui.components.ScreenWrapper
import com.jalvalix.chat.ui.viewmodel.ChatState
import com.jalvalix.chat.ui.viewmodel.ChatViewModel
import com.jalvalix.chat.ui.viewmodel.ChatViewModelFactory
import kotlinx.coroutines.launch

/** Horní lišta se šipkou zpět, společná pro administraci a AI obrazovky. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackArrowTopBar(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    TopAppBar(
        title = { Text(title) },
        navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zpět") } },
        actions = actions
    )
}

/**
 * Administrace: statistiky, role uživatelů a oprávnění ke komunikaci.
 */
@Composable
fun AdminScreen(currentUser: User, onBack: () -> Unit) {
    val context = LocalContext.current
    // Returns ChatApp's instance; the factory is used only when none exists.
    val viewModel: ChatViewModel = viewModel(
        factory = ChatViewModelFactory(ChatRepository(NetworkModule.provideChatApiService(), context), context)
    )
    // For the calls that have no view-model method.
    val repository = remember { ChatRepository(NetworkModule.provideChatApiService(), context.applicationContext) }
    val users by viewModel.allUsers.collectAsState()
    val chatState by viewModel.chatState.collectAsState()
    var stats by remember { mutableStateOf<AdminStatistics?>(null) }
    var statsError by remember { mutableStateOf<String?>(null) }
    var permissions by remember { mutableStateOf<List<ChatPermission>>(emptyList()) }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val show: (String) -> Unit = { scope.launch { snackbar.showSnackbar(it) } }

    suspend fun loadStats() {
        repository.getAdminStatistics(currentUser.id)
            .onSuccess { stats = it; statsError = null }
            .onFailure { statsError = it.message ?: "Chyba při načítání statistik" }
    }
    suspend fun loadPermissions() {
        repository.getChatPermissions(currentUser.id)
            .onSuccess { permissions = it }
            .onFailure { show(it.message ?: "Chyba při načítání oprávnění") }
    }

    LaunchedEffect(currentUser.id) {
        viewModel.loadAllUsers(currentUser.id)
        loadStats()
        loadPermissions()
    }

    ScreenWrapper {
        Scaffold(
            topBar = { BackArrowTopBar("Administrace", onBack) },
            snackbarHost = { SnackbarHost(snackbar) }
        ) { padding ->
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                item { SectionTitle("Statistiky") }
                item {
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp)) {
                            stats?.let { s ->
                                listOf(
                                    "Uživatelé celkem" to s.totalUsers,
                                    "Online" to s.onlineUsers,
                                    "Administrátoři" to s.adminCount,
                                    "Zprávy celkem" to s.totalMessages,
                                    "Zprávy dnes" to s.messagesToday
                                ).forEach { (label, value) ->
                                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                        Text(label)
                                        Text(value.toString(), fontWeight = FontWeight.Bold)
                                    }
                                }
                            } ?: Text(statsError ?: "Načítání…", color = if (statsError != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
                        }
                    }
                }

                item { SectionTitle("Uživatelé") }
                if (users.isEmpty()) item {
                    // loadAllUsers reports its failure through the shared chatState.
                    Text((chatState as? ChatState.Error)?.message ?: "Žádní uživatelé")
                }
                items(users) { user ->
                    val isAdmin = user.role == UserRole.ADMIN
                    Card(Modifier.fillMaxWidth()) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(user.username, fontWeight = FontWeight.Bold)
                                Text(user.email, style = MaterialTheme.typography.bodySmall)
                                Text(if (isAdmin) "Role: administrátor" else "Role: uživatel", style = MaterialTheme.typography.bodySmall)
                            }
                            TextButton(onClick = {
                                viewModel.setUserRole(currentUser.id, user.id, if (isAdmin) UserRole.USER else UserRole.ADMIN) { ok, msg ->
                                    show(msg)
                                    if (ok) scope.launch { loadStats() }
                                }
                            }) { Text(if (isAdmin) "Nastavit jako uživatel" else "Nastavit jako admin") }
                        }
                    }
                }

                item { SectionTitle("Oprávnění ke komunikaci") }
                if (permissions.isEmpty()) item { Text("Žádná oprávnění") }
                items(permissions) { p ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("${p.username} ↔ ${p.targetUsername}", Modifier.weight(1f))
                        Switch(checked = p.canCommunicate, onCheckedChange = { checked ->
                            viewModel.setChatPermission(currentUser.id, p.userId, p.targetUserId, checked) { _, msg ->
                                show(msg)
                                scope.launch { loadPermissions() }
                            }
                        })
                    }
                }
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
}
