/*
 * Renders a card section where the signed-in user can add a contact by typing a code, open a
 * scanner or own-QR dialog, or share their own code. The caller owns the dialog flags, the typed
 * text and the error message as MutableState. This composable only writes to that state, and the
 * parent decides what the flags show. Adding a contact goes through the view model, whose success
 * and failure callbacks reset or set that shared state.
 */
package com.jalvalix.chat.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalvalix.chat.data.model.User
import com.jalvalix.chat.ui.viewmodel.ChatViewModel
import com.jalvalix.chat.utils.ShareHelper

// Obsah karty: přidání kontaktu podle kódu a tlačítka pro skenování, zobrazení a sdílení vlastního kódu.
@Composable
fun ColumnScope.UserListCardContent(
    context: Context,
    currentUser: User,
    showScannerDialog: MutableState<Boolean>,
    showQRDialog: MutableState<Boolean>,
    addCodeError: MutableState<String>,
    chatViewModel: ChatViewModel,
    addCodeText: MutableState<String>
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text( "Přidat další kontakt:", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f) )
            Row( horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top ) {
                // This only sets the flag to true, so closing the scanner dialog is left to
                // whatever reads showScannerDialog.
                IconButton(onClick = { showScannerDialog.value = true }) { Icon(Icons.Default.CameraAlt, contentDescription = "Oskenovat QR kód") }
                IconButton(onClick = { showQRDialog.value = true }) { Icon(Icons.Default.QrCode, contentDescription = "Můj QR kód") }
                // Shares the current user's uniqueCode together with their username through
                // ShareHelper, using the Context passed in by the caller.
                IconButton(onClick = { ShareHelper.shareUserCode(context, currentUser.uniqueCode, currentUser.username) }) { Icon(Icons.Default.Share, contentDescription = "Sdílet můj kód") }
            }
        }
        // The error text also serves as the error state: any non-blank message is shown here and
        // marks the text field below as erroneous.
        if (addCodeError.value.isNotBlank()) {
            Text( addCodeError.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(bottom = 8.dp) )
        }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Every edit clears the error, so a stale message disappears as soon as the user types
            // again.
            OutlinedTextField( value = addCodeText.value, onValueChange = { addCodeText.value = it; addCodeError.value = "" }, label = { Text("Kód uživatele") }, singleLine = true, modifier = Modifier.weight(1f), isError = addCodeError.value.isNotBlank() )
            Spacer(Modifier.width(8.dp))
            // Blank or whitespace-only input is rejected here with a message and never reaches the
            // view model.
            Button(onClick = {
                if (addCodeText.value.isBlank()) { addCodeError.value = "Zadejte kód uživatele." }
                else {
                    // The text is passed untrimmed, exactly as typed. The success callback empties
                    // both the field and the error, and the failure callback shows whatever
                    // message it receives.
                    chatViewModel.addContactByCode(currentUser.id, addCodeText.value,
                        { addCodeText.value = ""; addCodeError.value = "" },
                        { addCodeError.value = it }
                    )
                }
            }) { Text("Přidat") }
        }
    }
}
