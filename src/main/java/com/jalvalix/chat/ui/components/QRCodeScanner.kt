/*
 * Shows a QR scan control gated on camera permission. When the permission is granted, a button
 * opens the ZXing scanner activity through an activity-result launcher, and the decoded text is
 * passed to onCodeScanned. Otherwise it shows an explanation and a button that requests the
 * permission. Compose observes the permission state, so once the user grants it the scan button
 * replaces the request UI. A result with no contents, as when the scanner is dismissed, goes to
 * onError with a fixed message.
 */
package com.jalvalix.chat.ui.components

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

@Composable
fun QRCodeScanner(
    onCodeScanned: (String) -> Unit,
    onError: (String) -> Unit
) {
    val context = LocalContext.current
    // The remembered state survives recomposition. Reading its status during composition is what
    // makes the branch below switch when the user grants or denies access.
    val cameraPermissionState = rememberPermissionState(Manifest.permission.CAMERA)
    
    // The launcher has to be registered during composition, not inside onClick. Its callback runs
    // when the scanner activity returns.
    val scanLauncher = rememberLauncherForActivityResult(
        contract = ScanContract(),
        onResult = { result ->
            if (result.contents != null) {
                onCodeScanned(result.contents)
            } else {
                onError("Skenování bylo zrušeno")
            }
        }
    )
    
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (cameraPermissionState.status.isGranted) {
            Button(
                onClick = {
                    val options = ScanOptions().apply {
                        // Decoding is limited to QR codes, so other barcode formats are not
                        // reported.
                        setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                        setPrompt("Naskenujte QR kód uživatele")
                        setCameraId(0)
                        setBeepEnabled(true)
                        // No barcode image is kept, so the result carries only the decoded text.
                        setBarcodeImageEnabled(false)
                        setOrientationLocked(true)
                    }
                    scanLauncher.launch(options)
                }
            ) {
                Icon(
                    imageVector = Icons.Default.QrCodeScanner,
                    contentDescription = null,
                    modifier = Modifier.padding(end = 8.dp)
                )
                Text("Skenovat QR kód")
            }
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Pro skenování QR kódu je potřeba povolení k přístupu ke kameře",
                    style = MaterialTheme.typography.bodyMedium
                )
                
                // Granting only updates cameraPermissionState. No scan starts by itself
                // afterwards, so the user must tap the scan button.
                Button(
                    onClick = { cameraPermissionState.launchPermissionRequest() }
                ) {
                    Icon(
                        imageVector = Icons.Default.QrCodeScanner,
                        contentDescription = null,
                        modifier = Modifier.padding(end = 8.dp)
                    )
                    Text("Povolit přístup ke kameře")
                }
            }
        }
    }
}
