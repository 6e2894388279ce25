/*
 * Shows the signed-in user's contacts with unread counts, online status and private notes, plus a
 * top bar for the avatar, admin, AI screens and logout. Contacts, unread counts, load state and
 * the invisible-mode flag come from ChatViewModel, and the current user comes from AuthViewModel.
 * A ContactNotesManager kept across recompositions holds the notes. Each time the user id changes,
 * an effect loads contacts, seeds the invisible-mode flag and syncs notes from the server. Three
 * dialogs (scanner, own QR code, note editor) are opened by local state and drawn above the list
 * inside ScreenWrapper.
 */
package com.jalvalix.chat.ui.screens

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import coil.compose.AsyncImage
import com.google.zxing.BarcodeFormat
import com.jalvalix.chat.data.model.User
import com.jalvalix.chat.data.model.UserRole
import com.jalvalix.chat.network.NetworkModule
import com.jalvalix.chat.ui.components.QRCodeScanner
import com.jalvalix.chat.ui.components.ScreenWrapper
import com.jalvalix.chat.ui.viewmodel.AuthViewModel
import com.jalvalix.chat.ui.viewmodel.ChatState
import com.jalvalix.chat.ui.viewmodel.ChatViewModel
import com.jalvalix.chat.utils.ContactNotesManager
import com.jalvalix.chat.utils.DateUtils
import com.jalvalix.chat.utils.FileUtils
import com.journeyapps.barcodescanner.BarcodeEncoder

/**
 * Seznam kontaktů přihlášeného uživatele: avatar, neviditelný režim, přidání kontaktu, poznámky.
 */
@Composable
fun UserListScreen(
    currentUser: User,
    onUserClick: (User) -> Unit,
    onLogout: () -> Unit,
    onAdminClick: () -> Unit,
    onAiEditClick: () -> Unit,
    onAiChatClick: () -> Unit,
    viewModel: ChatViewModel,
    authViewModel: AuthViewModel
) {
    val context = LocalContext.current
    // The view model's scope, so a note's server save outlives leaving the list
    val notes = remember { ContactNotesManager(context.applicationContext, NetworkModule.provideChatApiService(), viewModel.viewModelScope) }
    // Maps contact id to note text. It labels each row and prefills the editor, and remember has
    // no key, so one manager serves the whole screen.
    val noteMap by notes.notes.collectAsState()
    val users by viewModel.allowedUsers.collectAsState()
    val unread by viewModel.unreadCounts.collectAsState()
    val chatState by viewModel.chatState.collectAsState()
    val appearOffline by viewModel.appearOffline.collectAsState()
    val authUser by authViewModel.currentUser.collectAsState()
    // These four are kept as State objects rather than delegated vars because UserListCardContent
    // receives the objects themselves and can read and write them.
    val showScannerDialog = remember { mutableStateOf(false) }
    val showQRDialog = remember { mutableStateOf(false) }
    val addCodeError = remember { mutableStateOf("") }
    val addCodeText = remember { mutableStateOf("") }
    var noteUser by remember { mutableStateOf<User?>(null) }
    var noteText by remember { mutableStateOf("") }
    // Shows a short toast. It is also passed as the last callback of uploadAvatar, which takes a
    // message string.
    val toast = { msg: String -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }

    // Vybraný obrázek se zkopíruje do souboru a nahraje jako avatar
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // A null uri means the picker was cancelled and nothing happens. A null file means the
            // content could not be turned into a file, which is reported by toast.
            val file = FileUtils.getFileFromUri(context, uri)
            if (file != null) authViewModel.uploadAvatar(currentUser.id, file, {}, toast)
            else toast("Nepodařilo se načíst soubor.")
        }
    }

    // Keyed on the user id, so it runs when the screen first shows and again only for a different
    // user; recompositions do not repeat the loads.
    LaunchedEffect(currentUser.id) {
        viewModel.loadAllowedUsers(currentUser.id)
        viewModel.initAppearOffline(currentUser.appearOffline)
        notes.syncFromServer(currentUser.id)
    }

    ScreenWrapper {
        // A scan closes the dialog before adding the contact. Success resets addCodeError to
        // empty, and failure stores its message there.
        if (showScannerDialog.value) {
            val close = { showScannerDialog.value = false }
            AlertDialog(
                onDismissRequest = close,
                title = { Text("Skenovat QR kód") },
                text = {
                    QRCodeScanner(
                        onCodeScanned = { code ->
                            close()
                            viewModel.addContactByCode(currentUser.id, code, { addCodeError.value = "" }, { addCodeError.value = it })
                        },
                        onError = { close(); toast(it) }
                    )
                },
                confirmButton = { TextButton(onClick = close) { Text("Zavřít") } }
            )
        }
        if (showQRDialog.value) {
            // Vlastní kód jako QR obrázek (prázdný kód zxing odmítne)
            val qr = remember(currentUser.uniqueCode) {
                // The code is encoded at 512 by 512 pixels and drawn at 220 dp. Keying remember on
                // uniqueCode encodes it once per code rather than on every recomposition. If
                // encoding fails, qr is null and only the text code is shown.
                runCatching { BarcodeEncoder().encodeBitmap(currentUser.uniqueCode, BarcodeFormat.QR_CODE, 512, 512) }.getOrNull()
            }
            AlertDialog(
                onDismissRequest = { showQRDialog.value = false },
                title = { Text("Můj QR kód") },
                text = {
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        qr?.let { Image(it.asImageBitmap(), "QR kód", Modifier.size(220.dp)) }
                        Text(currentUser.uniqueCode, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    }
                },
                confirmButton = { TextButton(onClick = { showQRDialog.value = false }) { Text("Zavřít") } }
            )
        }
        // The editor is open while noteUser is non-null. Edits only touch noteText, so cancelling
        // or dismissing discards the draft without saving.
        noteUser?.let { u ->
            AlertDialog(
                onDismissRequest = { noteUser = null },
                title = { Text("Poznámka: ${u.username}") },
                text = { OutlinedTextField(noteText, { noteText = it }, label = { Text("Poznámka") }) },
                confirmButton = {
                    TextButton(onClick = { notes.saveNote(currentUser.id, u.id, noteText); noteUser = null }) { Text("Uložit") }
                },
                dismissButton = { TextButton(onClick = { noteUser = null }) { Text("Zrušit") } }
            )
        }

        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column {
                // Horní lišta
                Surface(color = MaterialTheme.colorScheme.primary) {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // authUser, when set, replaces the currentUser parameter for the bar's
                        // avatar and name.
                        val me = authUser ?: currentUser
                        // avatarUrl is preferred over profileImage; if both are null, Avatar shows
                        // the first letter.
                        Avatar(me.avatarUrl ?: me.profileImage, me.username,
                            Modifier.semantics { contentDescription = "Změnit avatar" }.clickable { avatarPicker.launch("image/*") })
                        Text(
                            me.username, Modifier.weight(1f).padding(horizontal = 12.dp),
                            style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                        // The admin button depends on the role in the currentUser parameter, not
                        // on authUser.
                        if (currentUser.role == UserRole.ADMIN) {
                            IconButton(onClick = onAdminClick) { Icon(Icons.Default.AdminPanelSettings, "Administrace") }
                        }
                        IconButton(onClick = onAiEditClick) { Icon(Icons.Default.AutoFixHigh, "AI úprava obrázků") }
                        IconButton(onClick = onAiChatClick) { Icon(Icons.Default.SmartToy, "AI chat") }
                        IconButton(onClick = onLogout) { Icon(Icons.AutoMirrored.Filled.Logout, "Odhlásit se") }
                    }
                }
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Neviditelný režim", Modifier.weight(1f))
                    // The switch displays the view model's flag and ignores the value passed to
                    // its callback; toggleAppearOffline flips it for this user instead.
                    Switch(appearOffline, { viewModel.toggleAppearOffline(currentUser.id) })
                }
                Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                    UserListCardContent(context, currentUser, showScannerDialog, showQRDialog, addCodeError, viewModel, addCodeText)
                }
                // Loading shows a progress bar and Error shows its message above the list. Other
                // states show nothing, and the list stays visible in every state.
                when (val s = chatState) {
                    is ChatState.Loading -> LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 8.dp))
                    is ChatState.Error -> Text(s.message, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = MaterialTheme.colorScheme.error)
                    else -> {}
                }
                // Ids need not be unique (the fallback admin entry), so rows carry no keys
                LazyColumn(Modifier.weight(1f)) {
                    // Contacts with no unread entry get 0, so no badge appears. A missing note
                    // hides the note line.
                    items(users) { user ->
                        ContactRow(user, noteMap[user.id], unread[user.id] ?: 0, { onUserClick(user) }) {
                            // The prefill happens before opening, so the dialog shows the stored
                            // note, or empty text when there is none.
                            noteText = noteMap[user.id] ?: ""
                            noteUser = user
                        }
                    }
                }
            }
        }
    }
}

/**
 * Tapping anywhere on the row opens the chat, while the trailing button opens the note editor
 * instead. The status reads Online, otherwise the formatted last-active time, or Offline when
 * lastActive is null.
 */
@Composable
private fun ContactRow(user: User, note: String?, unread: Int, onClick: () -> Unit, onEditNote: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(user.avatarUrl ?: user.profileImage, user.username)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(user.username, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            note?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The status dot is the secondary color when online and the outline color
                // otherwise.
                Box(Modifier.size(8.dp).background(if (user.isOnline) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.outline, CircleShape))
                Text(
                    if (user.isOnline) "Online" else user.lastActive?.let { "Naposledy: " + DateUtils.formatTimestamp(it) } ?: "Offline",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // Shown only for a positive count: 3 shows "3", and 0 shows nothing.
        if (unread > 0) Badge { Text("$unread") }
        IconButton(onClick = onEditNote) { Icon(Icons.Default.Edit, "Upravit poznámku") }
    }
}

// Avatar z URL, jinak první písmeno jména
@Composable
private fun Avatar(url: String?, name: String, modifier: Modifier = Modifier) =
    Box(
        Modifier.size(40.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer).then(modifier),
        contentAlignment = Alignment.Center
    ) {
        // The caller's modifier comes after size, clip and background, so a clickable passed in
        // keeps its ripple inside the 40 dp circle. Without a URL, the first character is shown
        // upper-cased, and an empty name shows nothing.
        if (url != null) AsyncImage(url, name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Text(name.take(1).uppercase(), color = MaterialTheme.colorScheme.onPrimaryContainer, fontWeight = FontWeight.Bold)
    }
