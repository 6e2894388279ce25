/*
 * Shows a chat with one target user and lets the current user send text and picked files.
 * ChatScreen collects the ChatViewModel flows and hands those State holders, plus locally
 * remembered state for two fullscreen viewers, to the top bar, input bar and message list inside a
 * Scaffold. Keyed effects select the user and load history, merge incoming batches, mark messages
 * read and scroll the list to the newest entry. Disposal calls onChatDispose with the same view
 * model. MessageItem draws one bubble, picks text, attachment or audio content, and asks for
 * confirmation before deleting the user's own messages.
 */
package com.jalvalix.chat.ui.screens

import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.jalvalix.chat.data.model.DeliveryStatus
import com.jalvalix.chat.data.model.Message
import com.jalvalix.chat.data.model.MessageType
import com.jalvalix.chat.data.model.User
import com.jalvalix.chat.data.repository.ChatRepository
import com.jalvalix.chat.network.NetworkModule
import com.jalvalix.chat.ui.components.FullScreenContentType
import com.jalvalix.chat.ui.components.FullScreenContentDialog
import com.jalvalix.chat.ui.components.FullScreenImageDialog
import com.jalvalix.chat.ui.components.ScreenWrapper
import com.jalvalix.chat.ui.viewmodel.ChatViewModel
import com.jalvalix.chat.ui.viewmodel.ChatViewModelFactory
import com.jalvalix.chat.ui.viewmodel.loadMessages
import com.jalvalix.chat.utils.FileUtils
import com.jalvalix.chat.utils.ImageDebugUtils
import kotlinx.coroutines.launch

/**
 * Obrazovka chatu.
 * Zobrazuje historii zpráv a umožňuje odesílání nových zpráv.
 */
@Composable
fun ChatScreen(
    currentUser: User,
    targetUser: User,
    onBack: () -> Unit,
    onAiEditClick: (String) -> Unit,
    viewModel: ChatViewModel = viewModel(
        factory = ChatViewModelFactory(
            ChatRepository(NetworkModule.provideChatApiService()),
            LocalContext.current
        )
    )
) {
    // Souhrnné zobrazení stavu
    val messages = viewModel.messages.collectAsState()
    // The State objects themselves, not their current values, are passed to ChatTopBar and
    // ChatMessages, so those children read the latest value whenever they recompose.
    val chatState = viewModel.chatState.collectAsState()
    // Batches from this flow are not shown directly; the LaunchedEffect keyed on its value merges
    // them into the main list through addNewMessages.
    val newMessages = viewModel.newMessagesFlow.collectAsState()
    // Only the top bar reads this sync flag, as the isSyncing parameter of ChatTopBar.
    val isSyncing = viewModel.isActiveChatSyncing.collectAsState()
    
    // Lokální state pro vstupní pole
    val messageInput = remember { mutableStateOf("") }
    // One scroll state is shared by the message list and the scroll helpers that the effects below
    // launch, so both act on the same list position.
    val listState = rememberLazyListState()
    // This scope belongs to the composition. Its coroutines outlive a single LaunchedEffect run
    // and are cancelled only when ChatScreen leaves the composition.
    val coroutineScope = rememberCoroutineScope()
    // The context is captured once and used for the Toasts shown from the file picker callback.
    val context = LocalContext.current
    
    // State pro fullscreen zobrazení obrázku
    val showFullScreenImage = remember { mutableStateOf(false) }
    // This URL, the message id (0 until an image is opened) and the sender flag below form one
    // group. Together they feed FullScreenImageDialog and are handed to ChatMessages as writable
    // holders.
    val currentFullScreenImageUrl = remember { mutableStateOf("") }
    val currentFullScreenMessageId = remember { mutableIntStateOf(0) }
    val isCurrentUserImageSender = remember { mutableStateOf(false) }
    
    // State pro fullscreen zobrazení obsahu (obrázek nebo dokument)
    val showFullScreenContent = remember { mutableStateOf(false) }
    // This second group feeds FullScreenContentDialog. That dialog is checked first in the body
    // below, so it wins whenever both show flags are true.
    val currentFullScreenContentUrl = remember { mutableStateOf("") }
    val currentFullScreenContentType = remember { mutableStateOf(FullScreenContentType.IMAGE) }
    val currentFullScreenFileName = remember { mutableStateOf("") }
    val currentFullScreenMessageIdForContent = remember { mutableIntStateOf(0) }
    val isCurrentUserContentSender = remember { mutableStateOf(false) }
    
    // Launcher pro výběr souboru
    val filePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // Any exception while turning the URI into a file becomes a short Toast and a log
            // entry, so it does not leave the result callback.
            try {
                // Převod URI na soubor
                val imageFile = FileUtils.getFileFromUri(context, uri)
                // A null file from FileUtils means the URI could not be read into a file, and the
                // user only gets a Toast.
                if (imageFile != null) {
                    // Every picked file goes through sendImageMessage, whatever its kind.
                    // MessageItem later chooses image or document display from the file name's
                    // extension.
                    viewModel.sendImageMessage(currentUser.id, targetUser.id, imageFile)
                } else {
                    Toast.makeText(context, "Nepodařilo se načíst soubor.", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(context, "Chyba při zpracování souboru.", Toast.LENGTH_SHORT).show()
                Log.e("ChatScreen", "Chyba při převodu souboru", e)
            }
        } else {
            // GetContent delivers a null URI when the user backs out of the picker without
            // choosing anything.
            Toast.makeText(context, "Soubor nebyl vybrán.", Toast.LENGTH_SHORT).show()
        }
    }
    
    // Načtení zpráv při otevření obrazovky
    LaunchedEffect(targetUser) {
        // Keyed on targetUser, so the effect restarts and reloads whenever another user is passed
        // in. In each run, selectUser is called before any loading starts.
        viewModel.selectUser(targetUser)
        // Pokud je to admin skupinový chat, načteme skupinové zprávy
        if (viewModel.isAdminGroupChat(targetUser)) {
            // Group chats load by the current user's id alone, while direct chats below also need
            // the target user's id.
            viewModel.loadAdminGroupMessages(currentUser.id)
        } else {
            // loadMessages here is the extension function imported from the viewmodel package.
            viewModel.loadMessages(currentUser.id, targetUser.id)
        }
    }
    
    // Označit zprávy jako přečtené při otevření chatu
    LaunchedEffect(messages.value) {
        // The effect reruns for each new list value. An empty list skips both read-marking and
        // scrolling, so nothing happens before the first load.
        if (messages.value.isNotEmpty()) {
            // Označit všechny zprávy v tomto chatu jako přečtené
            viewModel.markAllMessagesAsRead(currentUser.id)
            // Odrolovat na nejnovější zprávu
            coroutineScope.launch {
                // The scroll is launched in the composition scope rather than the effect's own
                // scope. When the next list value restarts this effect, a scroll already in
                // progress is therefore not cancelled.
                scrollToLatest(listState, messages)
            }
        }
    }
    
    // Přidání nových zpráv do UI
    LaunchedEffect(newMessages.value) {
        // A non-empty batch is merged into the list first, and only then is read-marking run for
        // the current user.
        if (newMessages.value.isNotEmpty()) {
            viewModel.addNewMessages(newMessages.value)
            
            // Označit nové přijaté zprávy jako přečtené
            viewModel.markAllMessagesAsRead(currentUser.id)
        }
    }
    
    // Při změně seznamu zpráv odrolovat na nejnovější
    LaunchedEffect(messages.value) {
        // This effect has the same key as the read-marking effect above, so both run on every list
        // change and each launches its own scroll helper.
        if (messages.value.isNotEmpty()) {
            coroutineScope.launch {
                scrollToLatestOnUpdate(listState, messages)
            }
        }
    }
    
    // Vyčištění při zničení komponenty
    DisposableEffect(Unit) {
        // Runs once, when ChatScreen leaves the composition, because the key is Unit.
        onDispose {
            onChatDispose(viewModel)
        }
    }
    
    // The dialogs are emitted before the Scaffold inside the same wrapper.
    ScreenWrapper {
        // Fullscreen dialog pro obrázky a dokumenty
        if (showFullScreenContent.value) {
            // The delete action uses the message id stored when the content was opened, then
            // closes the dialog. Dismissing only clears the show flag and leaves the stored URL,
            // name and id in place.
            FullScreenContentDialog(
                contentUrl = currentFullScreenContentUrl.value,
                fileName = currentFullScreenFileName.value,
                contentType = currentFullScreenContentType.value,
                isCurrentUser = isCurrentUserContentSender.value,
                onDismiss = { showFullScreenContent.value = false },
                onAiEditClick = onAiEditClick,
                onDeleteMessage = {
                    viewModel.deleteMessage(currentFullScreenMessageIdForContent.intValue, currentUser.id)
                    showFullScreenContent.value = false
                }
            )
        }
        // Fallback pro obrázky
        else if (showFullScreenImage.value) {
            // Reached only when the content dialog is hidden. Deletion works the same way, using
            // the id kept for the image group.
            FullScreenImageDialog(
                imageUrl = currentFullScreenImageUrl.value,
                isCurrentUser = isCurrentUserImageSender.value,
                onDismiss = { showFullScreenImage.value = false },
                onAiEditClick = onAiEditClick,
                onDeleteMessage = {
                    viewModel.deleteMessage(currentFullScreenMessageId.intValue, currentUser.id)
                    showFullScreenImage.value = false
                }
            )
        }
        
        // The top bar gets the sync state, the bottom bar gets the picker launcher and the shared
        // input text, and the content slot gets the Scaffold padding plus every fullscreen holder.
        Scaffold(
        topBar = {
            ChatTopBar(
                targetUser = targetUser,
                isSyncing = isSyncing,
                onBack = onBack
            )
        },
        bottomBar = {
            ChatInputBar(
                filePickerLauncher = filePickerLauncher,
                viewModel = viewModel,
                targetUser = targetUser,
                currentUser = currentUser,
                messageInput = messageInput
            )
        },
        content = { padding ->
            ChatMessages(
                modifier = Modifier.padding(padding),
                listState = listState,
                messages = messages,
                currentUser = currentUser,
                viewModel = viewModel,
                chatState = chatState,
                currentFullScreenImageUrl = currentFullScreenImageUrl,
                currentFullScreenMessageId = currentFullScreenMessageId,
                isCurrentUserImageSender = isCurrentUserImageSender,
                showFullScreenImage = showFullScreenImage,
                currentFullScreenContentUrl = currentFullScreenContentUrl,
                currentFullScreenFileName = currentFullScreenFileName,
                currentFullScreenContentType = currentFullScreenContentType,
                currentFullScreenMessageIdForContent = currentFullScreenMessageIdForContent,
                isCurrentUserContentSender = isCurrentUserContentSender,
                showFullScreenContent = showFullScreenContent
            )
        }
    )
    } // Konec ScreenWrapper
}

/**
 * Komponenta pro zobrazení jedné zprávy v chatu.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageItem(
    message: Message,
    isCurrentUser: Boolean,
    onImageClick: (String, Int, Boolean) -> Unit, // Kliknutí na obrázek
    onDeleteMessage: (Int) -> Unit, // Mazání zprávy
    onFileClick: (String, String, FullScreenContentType, Int, Boolean) -> Unit = { _, _, _, _, _ -> }, // Kliknutí na soubor/obrázek
) {
    val context = LocalContext.current
    // Each MessageItem keeps its own confirmation flag, so opening the dialog on one bubble does
    // not affect the others.
    val showConfirmDialog = remember { mutableStateOf(false) }
    
    // Dialog pro potvrzení smazání zprávy
    if (showConfirmDialog.value) {
        // Confirming passes message.id to onDeleteMessage before hiding the dialog. Dismissing, by
        // tapping outside or pressing Cancel, only hides it.
        AlertDialog(
            onDismissRequest = { showConfirmDialog.value = false },
            title = { DeleteDialogTitle() },
            text = { DeleteDialogText() },
            confirmButton = {
                TextButton(
                    onClick = {
                        onDeleteMessage(message.id)
                        showConfirmDialog.value = false
                    }
                ) {
                    DeleteConfirmLabel()
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showConfirmDialog.value = false }
                ) {
                    CancelLabel()
                }
            }
        )
    }
    
    // Own messages are pushed to the end of the row and others' to the start. The same
    // isCurrentUser flag also chooses the corner shape and colours below.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isCurrentUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Bubbles are capped at 280dp wide. A tap does nothing, while a long press opens the
        // delete confirmation only for own messages; passing null turns long press off for the
        // others. The 4dp bottom corner sits on the sender's side, on the right for own messages
        // and the left for others.
        Card(
            modifier = Modifier
                .widthIn(max = 280.dp)
                .combinedClickable(
                    onClick = {},
                    onLongClick = if (isCurrentUser) {
                        { showConfirmDialog.value = true }
                    } else null
                ),
            shape = RoundedCornerShape(
                topStart = 16.dp,
                topEnd = 16.dp,
                bottomStart = if (isCurrentUser) 16.dp else 4.dp,
                bottomEnd = if (isCurrentUser) 4.dp else 16.dp
            ),
            colors = CardDefaults.cardColors(
                containerColor = if (isCurrentUser)
                    MaterialTheme.colorScheme.primary
                else
                    MaterialTheme.colorScheme.surface
            )
        ) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    
                    // Tlačítko pro smazání pro aktuálního uživatele
                    if (isCurrentUser) {
                        // The delete icon is a second way into the same confirmation dialog as the
                        // long press, and it is shown only on own bubbles.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.Top
                        ) {
                            IconButton(
                                onClick = { showConfirmDialog.value = true },
                                modifier = Modifier.size(20.dp)
                            ) {
                                DeleteIcon()
                            }
                        }
                        Spacer(modifier = Modifier.height(4.dp))
                    }
                    
                    // Zobrazit jméno odesílatele
                    if (!isCurrentUser && !message.senderUsername.isNullOrBlank()) {
                        // A name appears only on others' messages with a non-blank senderUsername.
                        // The isNullOrBlank check lets senderUsername be used directly as the
                        // text.
                        Text(
                            text = message.senderUsername,
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                    }
                    
                    // Obsah zprávy - textová nebo obrázková
                    when (message.messageType ?: MessageType.TEXT) {
                        // A null messageType lands in this branch through the TEXT default, and
                        // null content shows as an empty string.
                        MessageType.TEXT -> {
                            Text(
                                text = message.content ?: "",
                                color = if (isCurrentUser)
                                    MaterialTheme.colorScheme.onPrimary
                                else
                                    MaterialTheme.colorScheme.onSurface
                            )
                        }
                        // With no imageUrl, only the optional caption is drawn. The file name is
                        // whatever follows the last slash: for "files/2/report.pdf" it is
                        // "report.pdf", which FileUtils.isImageFile decides between picture and
                        // document card.
                        MessageType.IMAGE -> {
                            // Zobrazit obrázek nebo soubor
                            message.imageUrl?.let { imageUrl ->
                                val fileName = imageUrl.substringAfterLast("/")
                                
                                // Kontrola typu souboru podle koncovky
                                if (FileUtils.isImageFile(fileName)) {
                                    // Diagnostické logování pro testování URL
                                    ImageDebugUtils.logImageUrl(imageUrl)
                                    
                                    // Zobrazit obrázek
                                    AsyncImage(
                                        model = imageUrl,
                                        contentDescription = "Obrázek",
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .heightIn(max = 200.dp)
                                            .clip(RoundedCornerShape(8.dp))
                                            .clickable {
                                                // Opening an attachment goes through onFileClick
                                                // with the IMAGE type, the message id and the sender
                                                // flag. Those are the values ChatScreen's content
                                                // viewer stores.
                                                Log.d("ChatScreen", "Image clicked: $imageUrl")
                                                onFileClick(imageUrl, fileName, FullScreenContentType.IMAGE, message.id, isCurrentUser)
                                            },
                                        contentScale = ContentScale.Crop
                                    )
                                } else {
                                    // Ostatní soubory (PDF, DOCX, atd.) - zobrazit kompaktní kartu s názvem
                                    Card(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable {
                                                // Non-image files are opened with the DOCUMENT type,
                                                // but otherwise with the same URL, name, id and
                                                // sender flag as pictures.
                                                onFileClick(imageUrl, fileName, FullScreenContentType.DOCUMENT, message.id, isCurrentUser)
                                            },
                                        colors = CardDefaults.cardColors(
                                            containerColor = if (isCurrentUser) 
                                                MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)
                                            else 
                                                MaterialTheme.colorScheme.surfaceVariant
                                        )
                                    ) {
                                        // The compact card shows only the derived file name, with
                                        // colours that depend on who sent it.
                                        FileCardContent(
                                            fileName = fileName,
                                            isCurrentUser = isCurrentUser
                                        )
                                    }
                                }
                            }
                            
                            // Zobrazit text zprávy pod obrázkem pokud existuje
                            if (!message.content.isNullOrBlank()) {
                                // The caption is drawn under the attachment only when content
                                // holds non-blank text.
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(
                                    text = message.content,
                                    color = if (isCurrentUser)
                                        MaterialTheme.colorScheme.onPrimary
                                    else
                                        MaterialTheme.colorScheme.onSurface
                                )
                            }
                        }
                        // Audio bubbles delegate all of their content to AudioMessageContent.
                        MessageType.AUDIO -> AudioMessageContent(message, isCurrentUser)
                    }
                    
                    Spacer(modifier = Modifier.height(4.dp))
                    
                    // Datum a čas zprávy s indikátorem stavu doručení
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // createdAt is shown exactly as it is stored on the message, with no
                        // reformatting.
                        Text(
                            text = message.createdAt,
                            style = MaterialTheme.typography.bodySmall,
                            color = if (isCurrentUser)
                                MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.7f)
                            else
                                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
                        )
                        
                        // Indikátor stavu doručení (pouze pro zprávy od aktuálního uživatele)
                        if (isCurrentUser) {
                            // An 8dp circle whose colour follows the three delivery statuses; the
                            // when covers all three, so each status has a colour. It is drawn only
                            // for the sender's own messages.
                            Box(
                                modifier = Modifier
                                    .size(8.dp)
                                    .clip(CircleShape)
                                    .background(
                                        color = when (message.messageDeliveryStatus) {
                                            DeliveryStatus.READ -> Color(0xFF4CAF50) // Zelená
                                            DeliveryStatus.DELIVERED -> Color(0xFFFF9800) // Oranžová
                                            DeliveryStatus.NOT_DELIVERED -> Color(0xFFE53935) // Červená
                                        }
                                    )
                            )
                        }
                    }
                }
            }
        }
}
