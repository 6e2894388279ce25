/*
 * Hosts the Compose chat UI and ties the activity lifecycle to message syncing. onCreate prepares
 * the PermissionManager before setContent and keeps the ChatViewModel that ChatApp reports through
 * its callback. onStart decides whether background sync may be scheduled. onResume asks for
 * notification permission and resumes foreground sync, and onStop pauses it. Until ChatApp reports
 * the view model, the reference is null and these lifecycle calls do nothing.
 */
package com.jalvalix.chat

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.jalvalix.chat.service.MessageSyncWorker
import com.jalvalix.chat.service.SessionManager
import com.jalvalix.chat.ui.theme.ChatTheme
import com.jalvalix.chat.ui.viewmodel.ChatViewModel
import com.jalvalix.chat.utils.PermissionManager

class MainActivity : ComponentActivity() {
    private lateinit var permissionManager: PermissionManager
    private var chatViewModel: ChatViewModel? = null

    /**
     * Registered as a field initializer because launchers must be registered before the activity
     * starts; the empty callback means a denial is simply ignored.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        enableEdgeToEdge()
        
        // Initialize permission manager
        permissionManager = PermissionManager(this)
        // Called before setContent so the lateinit manager is ready when it is passed into
        // ChatApp.
        permissionManager.initializeLaunchers()

        setContent {
            ChatTheme  {
                ChatApp(
                    onViewModelCreated = { viewModel ->
                        chatViewModel = viewModel
                    },
                    permissionManager = permissionManager
                )
            }
        }
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices never
        // prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, but the grant check stops a new prompt once the permission is
        // held.
        requestNotificationPermission()
        chatViewModel?.resumeForegroundSync()
        chatViewModel?.refreshActiveChat()
    }
    
    override fun onStart() {
        super.onStart()
        scheduleBackgroundSyncIfNeeded()
    }

    private fun scheduleBackgroundSyncIfNeeded() {
        val prefs = getSharedPreferences("chat_sync", MODE_PRIVATE)
        val currentUserId = prefs.getInt("current_user_id", -1)
        val savedUser = SessionManager(this).getSavedUser()
        // Sync is allowed only when the stored id matches the saved session. Stored 5 with saved
        // user 5 schedules sync. Stored 5 with no saved user, or user 7, stops sync for 5. A
        // missing key (-1) only cancels legacy sync and clears the key.
        val canScheduleSync = currentUserId > 0 && savedUser?.id == currentUserId

        if (!canScheduleSync) {
            if (currentUserId > 0) {
                MessageSyncWorker.stopSync(this, currentUserId)
            }
            MessageSyncWorker.cancelLegacySync(this)
            prefs.edit().remove("current_user_id").apply()
            return
        }

        // A scheduling failure is logged and does not crash the activity start.
        try {
            MessageSyncWorker.scheduleOptimizedSync(this, currentUserId)
        } catch (e: Exception) {
            Log.e("MainActivity", "Chyba při plánování background synchronizace", e)
        }
    }

    override fun onStop() {
        // Pauses sync before super.onStop while the view model is still reachable.
        chatViewModel?.pauseForegroundSync()
        super.onStop()
    }
}
