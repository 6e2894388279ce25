/*
 * Both public calls go through notify, which checks the permission, builds a tap intent and posts
 * the notification. A single message uses its message id as the notification id, so separate
 * messages get separate entries. The summary always reuses SUMMARY_ID, so a newer count replaces
 * the older summary. The channel is registered when an instance is created, so it exists before
 * anything is posted.
 */
package com.jalvalix.chat.service

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.jalvalix.chat.MainActivity
import com.jalvalix.chat.data.model.Message

/**
 * Notifikace o nových zprávách. Klepnutí otevře MainActivity. Bez oprávnění k notifikacím
 * (API 33+) se nic nezobrazí.
 */
class NotificationService(private val context: Context) {

    private val manager = NotificationManagerCompat.from(context)

    /**
     * Channels only exist from Android O on. Registering an id that already exists does not create
     * a duplicate, so creating several instances is fine.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID, "Nové zprávy", NotificationManager.IMPORTANCE_HIGH
            )
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    fun showNewMessageNotification(message: Message, senderName: String) {
        // A message with null content gets an empty text line.
        notify(message.id, senderName, message.content.orEmpty())
    }

    fun showMultipleMessagesNotification(count: Int, senderName: String) {
        notify(SUMMARY_ID, "Nové zprávy ($count)", "Poslední od: $senderName")
    }

    private fun notify(id: Int, title: String, text: String) {
        // Before API 33 this runtime permission does not exist, so the check applies only on newer
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return

        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, updated in place. FLAG_IMMUTABLE is required when targeting API 31 and
        // later.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        // Posting with an id already shown replaces that notification instead of adding another.
        manager.notify(id, notification)
    }

    companion object {
        const val CHANNEL_ID = "chat_messages"
        const val SUMMARY_ID = 0
    }
}
