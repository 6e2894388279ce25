/*
 * Shows a full-screen permission prompt and hands control back through onPermissionsGranted once
 * the PermissionManager reports every permission held. On first composition an effect either calls
 * the callback straight away or opens a rationale dialog. The dialog's confirm button closes it
 * and asks the manager to request permissions, while its other button and the screen's own link
 * open the app settings. The screen does not observe the request's result itself, so the main
 * button rechecks hasAllPermissions on each tap and either finishes or reopens the dialog.
 */
package com.jalvalix.chat.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jalvalix.chat.utils.PermissionManager

@Composable
fun PermissionRequestScreen(
    permissionManager: PermissionManager,
    onPermissionsGranted: () -> Unit
) {
    // The context is read here because openAppSettings is called from click lambdas, which are not
    // composable and cannot read the composition local themselves.
    val context = LocalContext.current
    // Both flags are remembered, so they survive recomposition but reset if the screen leaves the
    // composition and later returns.
    var showRationaleDialog by remember { mutableStateOf(false) }
    var hasRequestedPermissions by remember { mutableStateOf(false) }
    
    // Keyed on Unit, the effect runs once per entry into composition, not on recomposition, so a
    // user who already holds every permission leaves before any dialog is shown.
    LaunchedEffect(Unit) {
        if (permissionManager.hasAllPermissions()) {
            onPermissionsGranted()
        } else if (!hasRequestedPermissions) {
            hasRequestedPermissions = true
            showRationaleDialog = true
        }
    }
    
    if (showRationaleDialog) {
        // onDismissRequest does nothing, so back presses and taps outside keep the dialog open.
        // Only the confirm button clears showRationaleDialog, and the settings button leaves the
        // dialog showing.
        AlertDialog(
            onDismissRequest = { },
            title = { 
                Text("Oprávnění potřebná") 
            },
            text = { 
                Text("""
                    Tato aplikace potřebuje následující oprávnění:
                    
                    📸 Kamera - pro focení fotek do šifrovaného chatu
                    
                    🎤 Mikrofon - pro nahrávání hlasových zpráv a video záznamů
                    
                    📍 Poloha - pro sdílení vaší polohy v chatu
                    
                    Všechna data jsou šifrovaná koncovým šifrováním.
                    Vaše média a zprávy jsou pod vaší plnou kontrolou.
                """.trimIndent())
            },
            confirmButton = {
                Button(
                    onClick = {
                        showRationaleDialog = false
                        permissionManager.requestAllPermissions()
                    }
                ) {
                    Text("Povolit oprávnění")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        PermissionManager.openAppSettings(context)
                    }
                ) {
                    Text("Nastavení")
                }
            }
        )
    }
    
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "🔐",
            style = MaterialTheme.typography.displayLarge
        )
        
        Spacer(Modifier.height(24.dp))
        
        Text(
            "Nastavení oprávnění",
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineMedium
        )
        
        Spacer(Modifier.height(16.dp))
        
        Text(
            "Aplikace potřebuje oprávnění pro správné fungování. Prosím povolte všechna požadovaná oprávnění.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge
        )
        
        Spacer(Modifier.height(32.dp))
        
        // The check runs at click time rather than reusing the effect's result, since permissions
        // can change in the system prompt or the settings screen after the effect ran.
        Button(
            onClick = {
                if (permissionManager.hasAllPermissions()) {
                    onPermissionsGranted()
                } else {
                    showRationaleDialog = true
                }
            }
        ) {
            Text("Povolit oprávnění")
        }
        
        Spacer(Modifier.height(16.dp))
        
        TextButton(
            onClick = {
                PermissionManager.openAppSettings(context)
            }
        ) {
            Text("Otevřít nastavení aplikace")
        }
    }
}
