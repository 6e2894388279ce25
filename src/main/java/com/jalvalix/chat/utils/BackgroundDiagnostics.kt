/*
 * Collects a snapshot of notification and background-sync health and offers shortcuts for fixing
 * it. performFullDiagnostics fills a DiagnosticsResult in this order: the notification permission,
 * whether notifications are enabled, and the state of the unique WorkManager work for the user id
 * stored in the "chat_sync" preferences. It then logs the result and returns it. The other public
 * methods open system settings screens or re-run the stop and schedule calls on MessageSyncWorker.
 */
package com.jalvalix.chat.utils

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.jalvalix.chat.service.MessageSyncWorker

/**
 * Diagnostické nástroje pro testování background služby a notifikací
 */
class BackgroundDiagnostics(private val context: Context) {

    companion object {
        private const val TAG = "BackgroundDiagnostics"
    }

    /**
     * Provede komplexní diagnostiku background služby a notifikací
     */
    fun performFullDiagnostics(): DiagnosticsResult {
        // The fields are filled in order because backgroundServiceRunning is derived from
        // workManagerStatus and must be set after it.
        val result = DiagnosticsResult()
        
        // Kontrola oprávnění pro notifikace
        result.hasNotificationPermission = checkNotificationPermission()
        
        // Kontrola zda jsou notifikace povoleny
        result.areNotificationsEnabled = areNotificationsEnabled()
        
        // Kontrola WorkManager stavu
        val userId = context.getSharedPreferences("chat_sync", Context.MODE_PRIVATE).getInt("current_user_id", -1)
        // A missing user id defaults to -1, so checkWorkManagerStatus returns the not-logged-in
        // text and the scheduled flag below stays false.
        result.workManagerStatus = checkWorkManagerStatus(userId)

        // Kontrola zda je background sync naplánován
        result.backgroundServiceRunning = userId > 0 &&
            result.workManagerStatus in listOf("WorkManager: Ve frontě", "WorkManager: Běží", "WorkManager: Blokováno")
        
        // Log výsledky
        logDiagnostics(result)
        
        return result
    }

    private fun checkNotificationPermission(): Boolean {
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true // Před API 33 není runtime oprávnění pro notifikace potřeba
        }
    }

    private fun areNotificationsEnabled(): Boolean {
        // This reads the user's app-level notification switch, which is separate from the runtime
        // permission checked above, so both can disagree.
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    private fun checkWorkManagerStatus(userId: Int): String {
        if (userId <= 0) {
            return "WorkManager: Uživatel není přihlášen"
        }
        
        // Synchronně načte stav unikátní práce pro daného uživatele
        return try {
            // get() blocks the calling thread until WorkManager answers. Any failure, including
            // interruption, becomes a "WorkManager chyba" status string instead of propagating.
            val workInfos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(
                MessageSyncWorker.workName(userId)
            ).get()
            
            if (workInfos.isEmpty()) {
                "Žádný WorkManager task nenalezen"
            } else {
                // Only the first WorkInfo of the unique work is inspected.
                val workInfo = workInfos.first()
                // These labels are matched verbatim by performFullDiagnostics. Renaming the
                // queued, running or blocked text silently turns backgroundServiceRunning false.
                when (workInfo.state) {
                    WorkInfo.State.ENQUEUED -> "WorkManager: Ve frontě"
                    WorkInfo.State.RUNNING -> "WorkManager: Běží"
                    WorkInfo.State.SUCCEEDED -> "WorkManager: Dokončeno"
                    WorkInfo.State.FAILED -> "WorkManager: Selhalo - ${workInfo.outputData}"
                    WorkInfo.State.BLOCKED -> "WorkManager: Blokováno"
                    WorkInfo.State.CANCELLED -> "WorkManager: Zrušeno"
                }
            }
        } catch (e: Exception) {
            "WorkManager chyba: ${e.message}"
        }
    }

    private fun logDiagnostics(result: DiagnosticsResult) {
        Log.d(TAG, "=== DIAGNOSTIKA BACKGROUND SLUŽEB ===")
        Log.d(TAG, "Notification Permission: ${result.hasNotificationPermission}")
        Log.d(TAG, "Notifications Enabled: ${result.areNotificationsEnabled}")
        Log.d(TAG, "WorkManager Status: ${result.workManagerStatus}")
        Log.d(TAG, "Background Sync Scheduled: ${result.backgroundServiceRunning}")
        Log.d(TAG, "=============================")
    }

    /**
     * Otevře nastavení aplikace pro notifikace
     */
    fun openNotificationSettings() {
        // On API 26+ the package goes in EXTRA_APP_PACKAGE. Older versions get it in the
        // "app_package" and "app_uid" extras.
        val intent = Intent().apply {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            } else {
                action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                putExtra("app_package", context.packageName)
                putExtra("app_uid", context.applicationInfo.uid)
            }
            // NEW_TASK is required because the context may not be an Activity, and starting an
            // activity from such a context without it throws.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * Otevře nastavení pro optimalizaci baterie
     */
    fun openBatterySettings() {
        val intent = Intent().apply {
            action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            // The "package:" URI tells the system which app the battery-optimization exemption
            // request is for.
            data = android.net.Uri.parse("package:${context.packageName}")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * Manuálně restartuje WorkManager pro background sync
     */
    fun restartWorkManager(userId: Int) {
        // Stop runs before schedule. Any exception is only logged, so callers get no signal that
        // the restart failed.
        try {
            // Stop existing sync
            MessageSyncWorker.stopSync(context, userId)
            
            // Start new sync
            MessageSyncWorker.scheduleOptimizedSync(context, userId)
            
            Log.d(TAG, "WorkManager restartován pro uživatele $userId")
        } catch (e: Exception) {
            Log.e(TAG, "Chyba při restartu WorkManager: ${e.message}")
        }
    }
}
