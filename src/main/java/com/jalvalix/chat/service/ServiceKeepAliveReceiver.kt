package com.jalvalix.chat.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * Budík keep-alive, který plánovaly starší verze aplikace. Synchronizaci dnes řídí WorkManager,
 * takže se případný zbylý budík jen ruší.
 */
object ServiceKeepAliveReceiver {
    private const val ACTION_KEEP_ALIVE = "com.jalvalix.chat.KEEP_ALIVE"
    private const val REQUEST_CODE = 1001

    fun cancelAlarm(context: Context) {
        val intent = Intent(ACTION_KEEP_ALIVE).setPackage(context.packageName)
        val pendingIntent = PendingIntent.getBroadcast(
            context, REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        ) ?: return
        context.getSystemService(AlarmManager::class.java).cancel(pendingIntent)
        pendingIntent.cancel()
    }
}
