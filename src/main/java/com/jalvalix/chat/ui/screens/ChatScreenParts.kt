/*
 * Composable pieces of the chat screen, plus two scroll helpers and a dispose hook that act on the
 * list and the view model. ChatInputBar turns typed text and microphone recordings into
 * ChatViewModel send calls. ChatMessages shows the message list, asks the view model for older
 * pages when the top is reached, and writes a tapped image's or file's details into MutableStates
 * owned by the caller, which the caller uses to open a full-screen viewer. ChatInputBar holds a
 * MediaRecorder and AudioMessageContent holds a MediaPlayer in remembered state, and each releases
 * it when it leaves composition.
 */
package com.jalvalix.chat.ui.screens

import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvalix.chat.data.model.Message
import com.jalvalix.chat.data.model.User
import com.jalvalix.chat.ui.components.FullScreenContentType
import com.jalvalix.chat.ui.viewmodel.ChatState
import com.jalvalix.chat.ui.viewmodel.ChatViewModel
import com.jalvalix.chat.utils.FileUtils
import java.io.File

/**
 * Horní lišta chatu: zpět, jméno a stav protějšku, indikátor synchronizace.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatTopBar(targetUser: User, isSyncing: State<Boolean>, onBack: () -> Unit) {
    // The partner's status is read from targetUser.isOnline as passed in. It shows green when
    // online and the muted onSurfaceVariant colour otherwise.
    TopAppBar(
        title = {
            Column {
                Text(targetUser.username, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    if (targetUser.isOnline) "Online" else "Offline",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (targetUser.isOnline) Color(0xFF4CAF50) else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        },
        navigationIcon = {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zpět") }
        },
        actions = {
            if (isSyncing.value) {
                // Reading isSyncing.value here makes only this bar recompose when syncing starts
                // or stops.
                Icon(
                    Icons.Default.Sync, contentDescription = "Synchronizace",
                    modifier = Modifier.padding(end = 16.dp).size(16.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
        }
    )
}

// Probíhající nahrávání hlasové zprávy
private class VoiceRecording(val recorder: MediaRecorder, val file: File, val startedAt: Long)

/**
 * Spodní lišta: příloha, text, hlasová zpráva a odeslání.
 */
@Composable
fun ChatInputBar(
    filePickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    viewModel: ChatViewModel,
    targetUser: User,
    currentUser: User,
    messageInput: MutableState<String>
) {
    /**
     * The context supplies the cache directory, the MediaRecorder constructor on API 31 and above,
     * and the toasts.
     */
    val context = LocalContext.current
    /**
     * This is non-null exactly between a successful start and the next stop. It decides both the
     * icon and what the record button does.
     */
    var recording by remember { mutableStateOf<VoiceRecording?>(null) }
    /**
     * If the bar leaves composition mid-recording, the recorder is released. The partly written
     * file stays in the cache and nothing is sent.
     */
    DisposableEffect(Unit) { onDispose { recording?.recorder?.release() } }

    fun startRecording() {
        // The file exists before recording, so a recorder that writes nothing still leaves one.
        val file = File(context.cacheDir, "hlas_${System.currentTimeMillis()}.m4a")
        // The recorder is declared outside the try so the catch can release one that was built but
        // then failed in prepare or start.
        var recorder: MediaRecorder? = null
        try {
            file.createNewFile()
            // From API 31 the Context constructor is used, because the no-argument one is
            // deprecated there.
            recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context)
                else @Suppress("DEPRECATION") MediaRecorder()
            // MediaRecorder needs this order: source, format, encoder, output file, prepare,
            // start. A call out of order throws IllegalStateException, which the catch turns into
            // a toast.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setOutputFile(file.absolutePath)
            recorder.prepare()
            recorder.start()
            // elapsedRealtime is monotonic, so changing the wall clock during a recording does not
            // change the computed duration.
            recording = VoiceRecording(recorder, file, SystemClock.elapsedRealtime())
        } catch (e: Exception) {
            // After a failure, recording stays null, so the button still shows the mic and a new
            // attempt starts fresh.
            recorder?.release()
            file.delete()
            Toast.makeText(context, "Nahrávání se nezdařilo", Toast.LENGTH_SHORT).show()
        }
    }

    fun stopRecording(current: VoiceRecording) {
        // State is cleared before stop so the button returns to the mic even when stop throws.
        recording = null
        val stopped = try {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
            // example right after start. That case deletes the file instead of sending it.
            current.recorder.stop()
            true
        } catch (e: Exception) {
            false
        }
        current.recorder.release()
        if (stopped) {
            // The duration is rounded to the nearest second, with a floor of 1. For example, 1499
            // ms gives (1499+500)/1000 = 1, 2500 ms gives 3, and 300 ms gives 0, which is raised
            // to 1.
            val seconds = ((SystemClock.elapsedRealtime() - current.startedAt + 500) / 1000).toInt().coerceAtLeast(1)
            // The file is passed to the view model as is; this code does not delete it after
            // sending.
            viewModel.sendAudioMessage(currentUser.id, targetUser.id, current.file, seconds)
        } else {
            current.file.delete()
            Toast.makeText(context, "Nahrávání se nezdařilo", Toast.LENGTH_SHORT).show()
        }
    }

    Surface(tonalElevation = 3.dp) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { filePickerLauncher.launch("*/*") }) {
                Icon(Icons.Default.AttachFile, contentDescription = "Přiložit soubor")
            }
            OutlinedTextField(
                value = messageInput.value,
                onValueChange = { messageInput.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Napište zprávu…") },
                maxLines = 4
            )
            // One button toggles recording: it stops the recording in progress or starts a new
            // one. The let reads recording once, so the check and the call see the same value.
            IconButton(onClick = { recording.let { if (it != null) stopRecording(it) else startRecording() } }) {
                if (recording != null) {
                    Icon(Icons.Default.Stop, contentDescription = "Zastavit nahrávání", tint = MaterialTheme.colorScheme.error)
                } else {
                    Icon(Icons.Default.Mic, contentDescription = "Nahrát hlasovou zprávu")
                }
            }
            // Text is trimmed before sending. Whitespace-only input sends nothing and stays in the
            // field.
            IconButton(onClick = {
                val text = messageInput.value.trim()
                if (text.isNotEmpty()) {
                    // A chat with the admin group goes through the group send, which takes only
                    // the sender's id.
                    if (viewModel.isAdminGroupChat(targetUser)) {
                        viewModel.sendAdminGroupMessage(currentUser.id, text)
                    } else {
                        viewModel.sendTextMessage(currentUser.id, targetUser.id, text)
                    }
                    // The field is cleared as soon as the send method returns, so the clear does
                    // not depend on the send's outcome.
                    messageInput.value = ""
                }
            }) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Odeslat", tint = MaterialTheme.colorScheme.primary)
            }
        }
    }
}

/**
 * Seznam zpráv. Starší zprávy se donačtou, když je vidět první položka.
 */
@Composable
fun ChatMessages(
    listState: LazyListState,
    messages: State<List<Message>>,
    currentUser: User,
    viewModel: ChatViewModel,
    chatState: State<ChatState>,
    currentFullScreenImageUrl: MutableState<String>,
    currentFullScreenMessageId: MutableIntState,
    isCurrentUserImageSender: MutableState<Boolean>,
    showFullScreenImage: MutableState<Boolean>,
    currentFullScreenContentUrl: MutableState<String>,
    currentFullScreenFileName: MutableState<String>,
    currentFullScreenContentType: MutableState<FullScreenContentType>,
    currentFullScreenMessageIdForContent: MutableIntState,
    isCurrentUserContentSender: MutableState<Boolean>,
    showFullScreenContent: MutableState<Boolean>,
    modifier: Modifier = Modifier
) {
    val isLoadingOlder by viewModel.isLoadingOlderMessages.collectAsState()
    // derivedStateOf changes only when the first visible index crosses zero, not on every scroll
    // frame. So the effect below restarts only on those crossings.
    val atTop by remember { derivedStateOf { listState.firstVisibleItemIndex == 0 } }
    // The effect restarts each time atTop flips. It requests a page only on the flip to true, so
    // staying at the top does not fetch again.
    LaunchedEffect(atTop) {
        // The partner is the selected user; the admin group has no older pages.
        val partner = viewModel.selectedUser.value
        // All four conditions must hold: the list is at the top, the view model reports more
        // messages, a partner is selected, and the partner is not the admin group.
        if (atTop && viewModel.hasMoreMessages.value && partner != null && !viewModel.isAdminGroupChat(partner)) {
            viewModel.loadOlderMessages(currentUser.id, partner.id)
        }
    }
    // Keys must be unique, and a sent message can arrive twice (send result and sync).
    val list = remember(messages.value) { messages.value.distinctBy { it.id } }
    // The Box lets the spinners and the error text overlay the list rather than replace it.
    Box(modifier.fillMaxSize()) {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keying by id lets LazyColumn keep item state and position when older messages are
            // inserted above. The callbacks write the URL and ids first and set the show flag
            // last, so the viewer opens with its data already in place.
            items(list, key = { it.id }) { message ->
                MessageItem(
                    message = message,
                    isCurrentUser = message.senderId == currentUser.id,
                    onImageClick = { url, id, own ->
                        currentFullScreenImageUrl.value = url
                        currentFullScreenMessageId.intValue = id
                        isCurrentUserImageSender.value = own
                        showFullScreenImage.value = true
                    },
                    onDeleteMessage = { viewModel.deleteMessage(it, currentUser.id) },
                    onFileClick = { url, name, type, id, own ->
                        currentFullScreenContentUrl.value = url
                        currentFullScreenFileName.value = name
                        currentFullScreenContentType.value = type
                        currentFullScreenMessageIdForContent.intValue = id
                        isCurrentUserContentSender.value = own
                        showFullScreenContent.value = true
                    }
                )
            }
        }
        // This small top spinner covers only older-page loading. It is separate from the centred
        // spinner for ChatState.Loading.
        if (isLoadingOlder) {
            CircularProgressIndicator(Modifier.align(Alignment.TopCenter).padding(8.dp).size(24.dp), strokeWidth = 2.dp)
        }
        // Loading puts a centred spinner over the list and Error puts its message at the top.
        // Every other state shows the list alone.
        when (val state = chatState.value) {
            is ChatState.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            is ChatState.Error -> Text(
                state.message,
                modifier = Modifier.align(Alignment.TopCenter).padding(8.dp),
                color = MaterialTheme.colorScheme.error
            )
            else -> {}
        }
    }
}

/**
 * Obsah hlasové zprávy: přehrát/zastavit a délka m:ss.
 */
@Composable
fun AudioMessageContent(message: Message, isCurrentUser: Boolean) {
    val context = LocalContext.current
    val color = if (isCurrentUser) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
    // This is non-null from the play tap until stop, completion or an error, including the time
    // spent preparing. The effect below releases it when the item leaves composition.
    var player by remember { mutableStateOf<MediaPlayer?>(null) }
    DisposableEffect(Unit) { onDispose { player?.release() } }
    // Releasing and nulling the player returns the icon to play. The completion and error
    // listeners call this too, so every end of playback resets the button.
    fun stop() {
        player?.release()
        player = null
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = {
            if (player != null) stop() else {
                val mp = MediaPlayer()
                try {
                    // The audio's address is read from message.imageUrl, and a null value is
                    // passed as an empty string.
                    mp.setDataSource(message.imageUrl.orEmpty())
                    // prepareAsync returns at once, so playback begins in this listener rather
                    // than right after the prepareAsync call.
                    mp.setOnPreparedListener { it.start() }
                    mp.setOnCompletionListener { stop() }
                    // Returning true marks the error as handled, so MediaPlayer does not call the
                    // completion listener afterwards.
                    mp.setOnErrorListener { _, _, _ ->
                        stop()
                        Toast.makeText(context, "Přehrávání se nezdařilo", Toast.LENGTH_SHORT).show()
                        true
                    }
                    mp.prepareAsync()
                    // The player is stored before it is prepared, so the stop icon shows at once.
                    // A second tap during preparation releases it before playback starts.
                    player = mp
                } catch (e: Exception) {
                    mp.release()
                    Toast.makeText(context, "Přehrávání se nezdařilo", Toast.LENGTH_SHORT).show()
                }
            }
        }) {
            if (player != null) {
                Icon(Icons.Default.Stop, contentDescription = "Zastavit", tint = color)
            } else {
                Icon(Icons.Default.PlayArrow, contentDescription = "Přehrát", tint = color)
            }
        }
        // A missing duration shows as 0:00. For example, 75 seconds gives 75/60 = 1 and 75%60 =
        // 15, so the text is "1:15".
        val seconds = message.audioDuration ?: 0
        Text("%d:%02d".format(seconds / 60, seconds % 60), color = color)
    }
}

/**
 * These are fixed Czech labels for the delete confirmation dialog, each a single Text.
 */
@Composable
fun DeleteDialogTitle() = Text("Smazat zprávu")

@Composable
fun DeleteDialogText() = Text("Opravdu chcete tuto zprávu smazat?")

@Composable
fun DeleteConfirmLabel() = Text("Smazat")

@Composable
fun CancelLabel() = Text("Zrušit")

/**
 * The icon is tinted onPrimary, the same colour FileCardContent gives the current user's file
 * names.
 */
@Composable
fun DeleteIcon() = Icon(
    Icons.Default.Delete, contentDescription = "Smazat zprávu",
    modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onPrimary
)

/**
 * Karta souboru (ne obrázku): ikona podle koncovky a název.
 */
@Composable
fun FileCardContent(fileName: String, isCurrentUser: Boolean) {
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon is whatever string FileUtils.getFileIcon returns for the name, drawn as 24sp
        // text.
        Text(FileUtils.getFileIcon(fileName), fontSize = 24.sp)
        Spacer(Modifier.width(8.dp))
        // Long names are cut to two lines with an ellipsis, so the card's height stays bounded.
        Text(
            fileName,
            color = if (isCurrentUser) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/** Odroluje na nejnovější zprávu. */
suspend fun scrollToLatest(listState: LazyListState, messages: State<List<Message>>) {
    // scrollToItem jumps without animation. An empty list is skipped because its lastIndex would
    // be -1.
    if (messages.value.isNotEmpty()) listState.scrollToItem(messages.value.lastIndex)
}

/** Odroluje na nejnovější zprávu jen tehdy, když je seznam už u konce. */
suspend fun scrollToLatestOnUpdate(listState: LazyListState, messages: State<List<Message>>) {
    // This returns without scrolling when nothing is laid out yet, because then there is no last
    // visible item.
    val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: return
    // The list counts as near the end when the last visible item is within the last three. For
    // example, with 50 items, indexes 47 to 49 scroll but 46 does not, because 50 - 3 = 47.
    if (messages.value.isNotEmpty() && lastVisible >= listState.layoutInfo.totalItemsCount - 3) {
        listState.scrollToItem(messages.value.lastIndex)
    }
}

/** Opuštění chatu: zruší výběr protějšku a zastaví synchronizaci chatu. */
fun onChatDispose(viewModel: ChatViewModel) = viewModel.clearSelectedUser()
