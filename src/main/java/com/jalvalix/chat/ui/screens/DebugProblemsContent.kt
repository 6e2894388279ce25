/*
 * Shows a diagnostics result as text, followed by buttons that lead to fixes. The class keeps a
 * DiagnosticsResult and a Context. Content reads the result's problem text and flags. Each button
 * builds a new BackgroundDiagnostics from the stored context to open the matching settings screen.
 */
package com.jalvalix.chat.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalvalix.chat.utils.BackgroundDiagnostics
import com.jalvalix.chat.utils.DiagnosticsResult

/**
 * The result is fixed when the object is built, so the screen shows whatever that result holds.
 */
class DebugProblemsContent(
    private val result: DiagnosticsResult,
    private val context: Context
) {
    /**
     * As a ColumnScope extension, Content can only be called inside a Column-like scope, and it
     * nests its own padded Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                text = result.getProblemsText(),
                style = MaterialTheme.typography.bodyMedium
            )
            
            // Fix buttons appear only when hasProblems is true, even if individual flags below are
            // set.
            if (result.hasProblems()) {
                Spacer(Modifier.height(8.dp))
                
                // Кнопка исправления уведомлений
                if (!result.areNotificationsEnabled || !result.hasNotificationPermission) {
                    // One button covers both cases: notifications turned off, or the permission
                    // missing.
                    OutlinedButton(
                        onClick = { 
                            BackgroundDiagnostics(context).openNotificationSettings() 
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Исправить уведомления")
                    }
                }
                
                // Кнопка исправления батареи
                if (result.isBatteryOptimized) {
                    OutlinedButton(
                        onClick = { 
                            BackgroundDiagnostics(context).openBatterySettings() 
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Исправить фоновую работу")
                    }
                }
            }
        }
    }
}
