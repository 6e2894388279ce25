/*
 * Tests background sync. It covers MessageSyncWorker's notifications and last-seen bookkeeping,
 * and whether BootReceiver and MainActivity's start keep or cancel scheduled work depending on the
 * saved session. It also checks that ChatSyncService drops results from a chat already left. The
 * worker is run directly through TestListenableWorkerBuilder. Scheduled work is read back from the
 * synchronous test WorkManager that AppTestRule installs.
 */
package com.jalvalix.chat.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.jalvalix.chat.AppTestRule
import com.jalvalix.chat.MainActivity
import com.jalvalix.chat.Stub
import com.jalvalix.chat.data.repository.ChatRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class BackgroundSyncTest {
    @get:Rule
    val app = AppTestRule()
    private val manager get() = app.context.getSystemService(NotificationManager::class.java)!!
    private val syncPrefs get() = app.context.getSharedPreferences("chat_sync", Context.MODE_PRIVATE)

    /**
     * Runs doWork once on this thread with the given input and no WorkManager scheduling; with no
     * arguments the input lacks user_id.
     */
    private fun runWorker(vararg input: Pair<String, Any?>) = runBlocking {
        TestListenableWorkerBuilder<MessageSyncWorker>(app.context).setInputData(workDataOf(*input)).build().doWork()
    }

    /**
     * Renders each posted notification as "title: text" so tests compare plain strings.
     */
    private fun shown() = shadowOf(manager).allNotifications.map {
        "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
    }

    private fun send(from: Int, to: Int, text: String) =
        runBlocking { Stub.api.sendTextMessage(from, to, text).body()!!.data!!.id }

    @Test
    fun workerNotifiesEachNewMessageOnceOrSummarises() {
        val (me, jan, eva) = List(3) { Stub.newUser("notify") }
        Stub.connect(me, jan)
        Stub.connect(me, eva)
        send(jan.id, me.id, "Ahoj")
        assertEquals(ListenableWorker.Result.success(), runWorker("user_id" to me.id))
        // One new message gives one notification with the sender's name as title and the text as
        // body.
        assertEquals(listOf("${jan.username}: Ahoj"), shown())

        // Clears posted notifications so the next shown() sees only what the next run posts.
        manager.cancelAll()
        send(jan.id, me.id, "Jak se máš?")
        val last = send(eva.id, me.id, "Čau")
        runWorker("user_id" to me.id)
        // Two new messages from different senders are summarised into one notification with the
        // count 2 and the latest sender.
        assertEquals(listOf("Nové zprávy (2): Poslední od: ${eva.username}"), shown())
        // The worker stores the id of the newest message it handled as last_seen_id_<user> in
        // chat_notify; this is what keeps a message from being notified twice.
        assertEquals(last, app.context.getSharedPreferences("chat_notify", Context.MODE_PRIVATE).getInt("last_seen_id_${me.id}", 0))

        manager.cancelAll()
        // Nothing is newer than the last seen id, so the run succeeds and posts nothing.
        assertEquals(ListenableWorker.Result.success(), runWorker("user_id" to me.id))
        assertEquals(emptyList<String>(), shown())
        // Without user_id in the input the worker returns failure.
        assertEquals(ListenableWorker.Result.failure(), runWorker())
    }

    /**
     * Unique work is named per user by workName, so this is that user's single entry's state, or
     * null if none was ever scheduled.
     */
    private fun workState(id: Int) =
        WorkManager.getInstance(app.context).getWorkInfosForUniqueWork(MessageSyncWorker.workName(id)).get().singleOrNull()?.state

    @Test
    fun bootAndStartScheduleSyncOnlyForValidSession() {
        val user = Stub.newUser("boot")
        // Saves a session and current user id as a real sign-in leaves them.
        SessionManager(app.context).saveSession(user, user.username, Stub.PASSWORD, true)
        syncPrefs.edit().putInt("current_user_id", user.id).commit()
        val boot = { BootReceiver().onReceive(app.context, Intent(Intent.ACTION_BOOT_COMPLETED)) }
        boot()
        assertEquals(WorkInfo.State.ENQUEUED, workState(user.id))

        SessionManager(app.context).clearSession()
        // With the session cleared, boot cancels the user's work and removes current_user_id.
        boot()
        assertEquals(WorkInfo.State.CANCELLED, workState(user.id))
        assertFalse(syncPrefs.contains("current_user_id"))

        // MainActivity's onStart stops a sync left from an ended session in the same way.
        syncPrefs.edit().putInt("current_user_id", user.id).commit()
        MessageSyncWorker.scheduleOptimizedSync(app.context, user.id)
        assertEquals(WorkInfo.State.ENQUEUED, workState(user.id))
        // setup() takes the activity through create, start and resume.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(WorkInfo.State.CANCELLED, workState(user.id))
        assertFalse(syncPrefs.contains("current_user_id"))
    }

    @Test
    fun immediateSyncOfChatLeftBehindReachesNotTheNextChat() {
        val (me, left, next) = List(3) { Stub.newUser("switch") }
        Stub.connect(me, left)
        send(left.id, me.id, "Ahoj")
        val sync = ChatSyncService(app.context, ChatRepository(Stub.api, app.context))
        sync.startActiveChatSync(me.id, left.id) {}
        // Starts syncing the chat with `left` and asks for an immediate pass too, so two fetches
        // for that chat are under way.
        sync.syncNow()
        // Both fetches have their answer and wait for the main thread, which this test holds.
        Thread.sleep(1000)
        val received = mutableListOf<String?>()
        // Switching to another chat before idling the looper means the pending results for `left`
        // are delivered only after the switch, and none may reach the new chat's callback.
        sync.startActiveChatSync(me.id, next.id) { batch -> received += batch.map { it.content } }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), received)
        sync.cleanup()
    }
}
