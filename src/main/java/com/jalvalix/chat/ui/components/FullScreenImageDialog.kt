/*
 * Holds ready-made composable slot contents for the full-screen image dialog's controls: one Czech
 * text label and several Material icons with Czech content descriptions. Being top-level values,
 * each is a single lambda instance shared by every caller.
 */
package com.jalvalix.chat.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The RowScope receiver means this label can only be invoked where a RowScope is in scope, such as
 * a Material button's content slot.
 */
internal val openInAppLabel: @Composable RowScope.() -> Unit = {
    Text("Otevřít v aplikaci")
}

/**
 * The contentDescription strings are what screen readers announce for these icon buttons.
 */
internal val deleteIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, contentDescription = "Smazat", tint = Color.White)
}

internal val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = "Zavřít", tint = Color.White)
}

internal val downloadIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Download, contentDescription = "Stáhnout", tint = Color.White)
}

internal val shareIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Share, contentDescription = "Sdílet", tint = Color.White)
}

/**
 * Tinted cyan, unlike the white icons, which sets the AI edit action apart visually.
 */
internal val aiCorrectionIcon: @Composable () -> Unit = {
    Icon(Icons.Default.AutoFixHigh, contentDescription = "AI Úprava", tint = Color.Cyan)
}

internal val resetIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh, contentDescription = "Resetovat", tint = Color.White)
}

/**
 * Obrázek přes celou obrazovku; stejný dialog jako pro obsah typu IMAGE.
 */
@Composable
fun FullScreenImageDialog(
    imageUrl: String,
    isCurrentUser: Boolean,
    onDismiss: () -> Unit,
    onDeleteMessage: () -> Unit,
    onAiEditClick: (String) -> Unit = {}
) = FullScreenContentDialog(
    imageUrl, imageUrl.substringAfterLast("/"), FullScreenContentType.IMAGE,
    isCurrentUser, onDismiss, onDeleteMessage, onAiEditClick
)
