/*
 * Decides, after boot or an app update, whether the periodic message sync should run. It compares
 * the user id stored in the chat_sync preferences with the user saved by SessionManager. Only when
 * both are present and match does it schedule the per-user sync. Otherwise it cancels any sync and
 * clears the stored id.
 */
package com.jalvalix.chat.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class BootReceiver : BroadcastReceiver() {
    
    companion object {
        private const val TAG = "BootReceiver"
    }
    
    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "onReceive: ${intent.action}")
        
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_PACKAGE_REPLACED -> {
                Log.d(TAG, "Device booted or app updated - scheduling background sync")
                val prefs = context.getSharedPreferences("chat_sync", Context.MODE_PRIVATE)
                val storedUserId = prefs.getInt("current_user_id", -1)

                val sessionManager = SessionManager(context)
                val loggedInUser = sessionManager.getSavedUser()

                // Clear any pending keep-alive alarm.
                ServiceKeepAliveReceiver.cancelAlarm(context)

                // Ids of 0 or below count as absent, since -1 is the read default. A scheduling
                // failure is logged and not rethrown, so onReceive still returns normally.
                if (storedUserId > 0 && loggedInUser != null && loggedInUser.id == storedUserId) {
                    try {
                        MessageSyncWorker.scheduleOptimizedSync(context, storedUserId)
                        Log.d(TAG, "Background sync scheduled after boot")
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to schedule background sync after boot: ${e.message}", e)
                    }
                } else {
                    // A stale stored id still has its per-user work cancelled. The legacy shared
                    // work is cancelled whenever no matching user is found.
                    if (storedUserId > 0) {
                        MessageSyncWorker.stopSync(context, storedUserId)
                    }
                    MessageSyncWorker.cancelLegacySync(context)
                    // With the id removed, the next broadcast reads -1 and skips straight to
                    // cancelling.
                    prefs.edit().remove("current_user_id").apply()
                    Log.d(TAG, "No logged in user - skipping background sync")
                }
            }
        }
    }
}
