package com.jalvalix.chat.ui.screens

import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jalvalix.chat.network.NetworkModule
import com.jalvalix.chat.ui.components.ScreenWrapper
import com.jalvalix.chat.ui.viewmodel.AiChatViewModel
import com.jalvalix.chat.ui.viewmodel.AiChatViewModel.UiState
import com.jalvalix.chat.ui.viewmodel.AiChatViewModelFactory

/**
 * Chat s AI: historie, odeslání zprávy s volitelným obrázkem, smazání historie.
 */
@Composable
fun AiChatScreen(currentUserId: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    // Keyed by user, because the view model is bound to one user id.
    val viewModel: AiChatViewModel = viewModel(
        key = "aiChat$currentUserId",
        factory = AiChatViewModelFactory(NetworkModule.provideAiChatApiService(), currentUserId)
    )
    val messages by viewModel.messages.collectAsState()
    val uiState by viewModel.uiState.collectAsState()
    var text by remember { mutableStateOf("") }
    var imageBase64 by remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { context.contentResolver.openInputStream(it)?.use { s -> s.readBytes() } }?.let {
            imageBase64 = Base64.encodeToString(it, Base64.NO_WRAP)
        }
    }

    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.lastIndex)
    }

    ScreenWrapper {
        Scaffold(
            topBar = {
                BackArrowTopBar("AI chat", onBack) {
                    IconButton(onClick = { viewModel.clearHistory() }) { Icon(Icons.Default.DeleteSweep, contentDescription = "Smazat historii") }
                }
            },
            bottomBar = {
                Column(Modifier.padding(8.dp)) {
                    if (imageBase64 != null) Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Obrázek přiložen", style = MaterialTheme.typography.bodySmall)
                        IconButton(onClick = { imageBase64 = null }) { Icon(Icons.Default.Close, contentDescription = "Odebrat obrázek") }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = { picker.launch("image/*") }) { Icon(Icons.Default.AttachFile, contentDescription = "Přiložit obrázek") }
                        OutlinedTextField(value = text, onValueChange = { text = it }, placeholder = { Text("Zeptejte se AI…") }, modifier = Modifier.weight(1f))
                        IconButton(
                            onClick = {
                                viewModel.sendMessage(text, imageBase64)
                                text = ""
                                imageBase64 = null
                            },
                            enabled = (text.isNotBlank() || imageBase64 != null) && uiState != UiState.Sending
                        ) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Odeslat") }
                    }
                }
            }
        ) { padding ->
            Column(Modifier.fillMaxSize().padding(padding)) {
                if (uiState == UiState.Sending || uiState == UiState.LoadingHistory) LinearProgressIndicator(Modifier.fillMaxWidth())
                (uiState as? UiState.Error)?.let { e ->
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(e.message, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
                        TextButton(onClick = { viewModel.clearError() }) { Text("Zavřít") }
                    }
                }
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    items(messages) { m ->
                        val mine = m.role == "user"
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
                            Card(
                                modifier = Modifier.widthIn(max = 280.dp),
                                colors = CardDefaults.cardColors(
                                    containerColor = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
                                )
                            ) {
                                // An image-only message is stored with empty content.
                                Text(m.content.ifEmpty { "(obrázek)" }, Modifier.padding(12.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}
