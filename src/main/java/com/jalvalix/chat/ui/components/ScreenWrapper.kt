/*
 * Content goes inside a full-height column that is padded for the system bars and the on-screen
 * keyboard. When the connection view model reports no network, an offline banner is inserted above
 * the content. The content box takes the remaining height, so the banner pushes the content down
 * instead of covering it.
 */
package com.jalvalix.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jalvalix.chat.ui.viewmodel.ConnectionStatusViewModel
import com.jalvalix.chat.ui.viewmodel.ConnectionStatusViewModelFactory

/**
 * Rozložení obrazovky uvnitř systémových lišt a klávesnice, s pruhem "Jste offline" bez sítě.
 */
@Composable
fun ScreenWrapper(content: @Composable () -> Unit) {
    // viewModel() reuses the instance scoped to the current owner, so the factory runs only when
    // no instance exists yet. It receives the application context rather than the activity.
    val connection: ConnectionStatusViewModel =
        viewModel(factory = ConnectionStatusViewModelFactory(LocalContext.current.applicationContext))
    // Each emission recomposes, so the banner appears and disappears on its own without the
    // wrapped screen doing anything.
    val isConnected by connection.isConnected.collectAsState()
    // The background comes before both paddings, so it also fills the area behind the system bars
    // and keyboard.
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .systemBarsPadding()
            .imePadding()
    ) {
        if (!isConnected) {
            Text(
                "Jste offline",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.errorContainer)
                    .padding(8.dp),
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )
        }
        // weight(1f) gives the content whatever height is left after the banner, so the box fills
        // that space instead of sizing to its content.
        Box(Modifier.weight(1f).fillMaxWidth()) { content() }
    }
}
