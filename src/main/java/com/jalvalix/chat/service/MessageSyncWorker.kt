/*
 * Runs as a periodic WorkManager job that polls the chat API for one user's unseen messages and
 * raises a notification. doWork takes the user id from the input data and a per-user high-water
 * mark from preferences. It asks the server for messages above that mark and moves the mark to the
 * highest id returned. It then shows either a one-message preview or a count. The companion
 * schedules one unique periodic work per user, after cancelling the older shared work name, and
 * provides the cancel calls used by BootReceiver.
 */
package com.jalvalix.chat.service

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.jalvalix.chat.data.model.Message
import com.jalvalix.chat.data.model.MessageType
import com.jalvalix.chat.network.NetworkModule
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Periodically checks for new messages of one user and shows notifications for them.
 */
class MessageSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    
    private val apiService = NetworkModule.provideChatApiService()
    private val notificationService = NotificationService(context)
    /**
     * The last-seen ids are keyed by user id in this file, so a different user on the same device
     * starts from its own mark.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("chat_notify", Context.MODE_PRIVATE)
    
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val userId = inputData.getInt("user_id", -1)
        if (userId == -1) {
            return@withContext Result.failure()
        }

        try {
            // With no stored mark, the first run asks for everything above id 0.
            val lastSeenId = prefs.getInt("last_seen_id_$userId", 0)

            // If the call gives no result within 10 seconds, withTimeoutOrNull yields null and the
            // run returns retry. The linear backoff set in scheduleOptimizedSync then applies.
            val response = withTimeoutOrNull(10_000) {
                apiService.checkNewMessages(userId, lastSeenId)
            } ?: return@withContext Result.retry()

            // On an error response the mark is not moved, so the next run asks for the same range
            // again.
            if (!response.isSuccessful) {
                return@withContext Result.retry()
            }

            // A null body is treated the same as an empty list.
            val newMessages = response.body()?.messages ?: emptyList()
            if (newMessages.isEmpty()) {
                return@withContext Result.success()
            }

            // The mark is saved before any notification is shown. For example, ids 41, 43 and 42
            // store 43, and the next poll asks for messages after 43.
            val maxId = newMessages.maxOf { it.id }
            prefs.edit().putInt("last_seen_id_$userId", maxId).apply()

            if (newMessages.size == 1) {
                val msg = newMessages.first()
                // Preview text is used when present. Without it, the audio type gets the voice
                // label and any other type gets the image label. localType follows the same
                // three-way choice.
                val previewText = msg.preview ?: when (msg.messageType) {
                    "audio" -> "🎤 Hlasová zpráva"
                    else -> "📷 Obrázek"
                }
                val localType = when {
                    msg.preview != null -> MessageType.TEXT
                    msg.messageType == "audio" -> MessageType.AUDIO
                    else -> MessageType.IMAGE
                }
                // This object exists only to feed the notification. The receiver is set to the
                // polling user and the message is marked unread.
                val fakeMessage = Message(
                    id = msg.id,
                    senderId = msg.senderId,
                    receiverId = userId,
                    content = previewText,
                    messageType = localType,
                    createdAt = "",
                    isRead = false
                )
                notificationService.showNewMessageNotification(fakeMessage, msg.senderUsername)
            } else {
                // The sender name comes from the last element in server order, which may not be
                // the highest id.
                notificationService.showMultipleMessagesNotification(
                    newMessages.size,
                    newMessages.last().senderUsername
                )
            }

            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Chyba: ${e.message}")
            // runAttemptCount starts at 0, so an exception retries on attempts 0 to 2 and fails
            // after that. The earlier retry returns do not check this count.
            if (runAttemptCount < 3) Result.retry() else Result.failure()
        }
    }
    
    companion object {
        private const val TAG = "MessageSyncWorker"
        const val WORK_NAME = "message_sync_work"
        private const val WORK_NAME_PREFIX = "message_sync_work_user_"

        fun workName(userId: Int): String = "$WORK_NAME_PREFIX$userId"

        /**
         * Schedules the periodic sync for the given user, replacing the legacy shared work.
         */
        fun scheduleOptimizedSync(context: Context, userId: Int) {
            // Cancelling the shared legacy work first keeps the same user from being polled by
            // both it and the new per-user work.
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)

            val inputData = Data.Builder()
                .putInt("user_id", userId)
                .build()

            // Fifteen minutes is the shortest interval WorkManager allows for periodic work. With
            // battery and idle checks off, only network connectivity gates each run.
            val syncRequest = PeriodicWorkRequest.Builder(
                MessageSyncWorker::class.java, 15, TimeUnit.MINUTES
            )
                .setInputData(inputData)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .setRequiresBatteryNotLow(false)
                        .setRequiresDeviceIdle(false)
                        .build()
                )
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    10000,
                    TimeUnit.MILLISECONDS
                )
                .addTag(workName(userId))
                .build()

            // KEEP leaves any existing work under this name as it is, including its input data, so
            // calling this again on every boot does not reset the schedule.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                workName(userId),
                ExistingPeriodicWorkPolicy.KEEP,
                syncRequest
            )
        }

        /**
         * Cancels both the per-user work and the legacy shared work, so neither keeps polling for
         * this user.
         */
        fun stopSync(context: Context, userId: Int) {
            WorkManager.getInstance(context).cancelUniqueWork(workName(userId))
            cancelLegacySync(context)
        }

        fun cancelLegacySync(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
