/*
 * Shows one attachment in a full-screen dialog. An image gets pinch zoom and pan: a gesture
 * detector feeds remembered scale and offset into a graphics layer. A document gets its icon, its
 * name and a button that hands the URL to another app. A shared top row offers close, download
 * through DownloadManager and sharing the URL as text. Images also get AI edit and a zoom reset,
 * and delete appears only for the current user's own message.
 */
package com.jalvalix.chat.ui.components

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.jalvalix.chat.utils.FileUtils

/**
 * Selects which body the dialog draws and whether the image-only buttons appear.
 */
enum class FullScreenContentType { IMAGE, DOCUMENT }

/**
 * Obrázek (zoom a posun) nebo dokument přes celou obrazovku s ovládáním v horní řadě.
 */
@Composable
fun FullScreenContentDialog(
    contentUrl: String,
    fileName: String,
    contentType: FullScreenContentType,
    isCurrentUser: Boolean,
    onDismiss: () -> Unit,
    onDeleteMessage: () -> Unit,
    onAiEditClick: (String) -> Unit = {}
) {
    val context = LocalContext.current
    val isImage = contentType == FullScreenContentType.IMAGE
    // Zoom starts at 1x with zero offset and persists across recompositions of this composable.
    var scale by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    // Turning off the platform default width lets the black box fill the whole screen instead of a
    // narrow dialog.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            if (isImage) {
                // pointerInput comes before graphicsLayer, so gesture coordinates are measured in
                // unscaled layout space.
                AsyncImage(
                    model = contentUrl,
                    contentDescription = "Obrázek v plné velikosti",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(Unit) {
                            // Each event multiplies the scale. For example, 4x times a pinch of
                            // 1.5 gives 6, which is clamped to 5, and zooming out stops at 1. Pan
                            // accumulates without clamping.
                            detectTransformGestures { _, pan, zoom, _ ->
                                scale = (scale * zoom).coerceIn(1f, 5f)
                                offset += pan
                            }
                        }
                        .graphicsLayer(scaleX = scale, scaleY = scale, translationX = offset.x, translationY = offset.y)
                )
            } else {
                Column(Modifier.align(Alignment.Center).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(FileUtils.getFileIcon(fileName), fontSize = 64.sp)
                    Text(fileName, color = Color.White, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = {
                        try {
                            // ACTION_VIEW with only a URI lets the system choose a handler by
                            // scheme. If no app handles it, a toast is shown instead of letting
                            // the exception escape.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(contentUrl)))
                        } catch (e: ActivityNotFoundException) {
                            Toast.makeText(context, "Žádná aplikace neumí soubor otevřít", Toast.LENGTH_SHORT).show()
                        }
                    }, content = openInAppLabel)
                }
            }
            // The Box draws this row after the content, so the buttons sit on top of the image and
            // receive taps first.
            Row(Modifier.fillMaxWidth().align(Alignment.TopCenter).padding(8.dp)) {
                IconButton(onClick = onDismiss, content = closeIcon)
                Spacer(Modifier.weight(1f))
                IconButton(onClick = { download(context, contentUrl, fileName) }, content = downloadIcon)
                // Shares the link as plain text, not the file bytes, through a system chooser.
                IconButton(onClick = {
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, contentUrl)
                    context.startActivity(Intent.createChooser(send, "Sdílet"))
                }, content = shareIcon)
                if (isImage) {
                    // Hands the image URL to the editor callback and then closes the dialog within
                    // the same click.
                    IconButton(onClick = {
                        onAiEditClick(contentUrl)
                        onDismiss()
                    }, content = aiCorrectionIcon)
                    // Restores 1x scale and zero offset, which also undoes any pan.
                    IconButton(onClick = {
                        scale = 1f
                        offset = Offset.Zero
                    }, content = resetIcon)
                }
                // Only the sender sees delete. The dialog does not dismiss itself here, so closing
                // is left to the onDeleteMessage handler.
                if (isCurrentUser) IconButton(onClick = onDeleteMessage, content = deleteIcon)
            }
        }
    }
}

// Stáhne soubor do složky Stažené přes DownloadManager
private fun download(context: Context, url: String, fileName: String) {
    // enqueue only queues the job, so the toast means queued, not finished; completion shows as a
    // system notification. A URI that is not http or https makes Request throw, and that ends in
    // the failure toast.
    try {
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(fileName)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
        Toast.makeText(context, "Stahování zahájeno", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Stahování se nezdařilo", Toast.LENGTH_SHORT).show()
    }
}
