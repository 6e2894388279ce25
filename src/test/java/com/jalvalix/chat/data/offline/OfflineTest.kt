/*
 * Tests offline handling: the shared NetworkMonitor's online flows, OfflineManager queueing sends
 * and serving cached messages, and what BackgroundDiagnostics reports. AppTestRule runs before
 * each test, resetting the monitor singleton, granting permissions and installing a synchronous
 * WorkManager. Connectivity is switched only through app.setOnline, which rewrites the shadowed
 * ConnectivityManager state and calls every registered network callback. Each test that talks to
 * the stub server makes its own accounts, so server state from other tests never shows up in its
 * assertions.
 */
package com.jalvalix.chat.data.offline

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalvalix.chat.AppTestRule
import com.jalvalix.chat.Stub
import com.jalvalix.chat.service.MessageSyncWorker
import com.jalvalix.chat.utils.BackgroundDiagnostics
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class OfflineTest {
    @get:Rule
    val app = AppTestRule()

    @Test
    fun oneUnregisterLeavesOtherCollectorsListening() = runBlocking {
        val monitor = NetworkMonitor.getInstance(app.context)
        // This flow is created and then dropped; only the second one is watched, so the test
        // checks that unregisterCallback on the shared monitor does not silence a flow that is
        // still held.
        monitor.isOnline()
        val other = monitor.isOnline()
        monitor.unregisterCallback()
        // The loss is reported after unregistering, and the test expects the held flow to give
        // false for it.
        app.setOnline(false)
        assertFalse(other.first())
    }

    @Test
    fun offlineManagerQueuesSendUntilNetworkReturnsAndServesCacheOffline() = runBlocking {
        val (a, b) = List(2) { Stub.newUser("om") }
        Stub.connect(a, b)
        // Reads the conversation straight from the server, not through OfflineManager, so it shows
        // only what really arrived.
        val serverTexts = { runBlocking { Stub.api.getMessages(a.id, b.id).body()!!.data!!.map { it.content } } }
        app.setOnline(false)
        val manager = OfflineManager(app.context, Stub.api)
        // Offline, sendMessage still returns a success carrying the text, and the empty server
        // list checked below shows it was only queued.
        assertEquals("čekám", manager.sendMessage(a.id, b.id, "čekám").getOrThrow().content)
        listOf("druhá", "třetí").forEach { manager.sendMessage(a.id, b.id, it) }
        assertEquals(emptyList<String>(), serverTexts())

        app.setOnline(true)
        // The periodic sync starts its first pass beside the one the network's return starts.
        manager.startOptimizedSync(a.id)
        // Polls every 50 ms for up to 10 s. The extra 500 ms lets a duplicate send from the two
        // concurrent sync passes land, so the exact list checked next would catch a message sent
        // twice.
        val end = System.currentTimeMillis() + 10_000
        while (serverTexts().size < 3 && System.currentTimeMillis() < end) Thread.sleep(50)
        Thread.sleep(500)
        // The queue must reach the server in send order, each message once.
        assertEquals(listOf("čekám", "druhá", "třetí"), serverTexts())
        // This online fetch fills the cache that the offline call below is expected to answer
        // from.
        manager.getMessages(a.id, b.id)
        app.setOnline(false)
        assertEquals(listOf("čekám", "druhá", "třetí"), manager.getMessages(a.id, b.id).getOrThrow().map { it.content })
        manager.cleanup()
    }

    @Test
    fun diagnosticsReportSyncStateAndMissingPermission() {
        val diagnostics = BackgroundDiagnostics(app.context)
        // No current_user_id is saved yet, so diagnostics report the user as signed out and the
        // background service as not running.
        val signedOut = diagnostics.performFullDiagnostics()
        assertEquals("WorkManager: Uživatel není přihlášen", signedOut.workManagerStatus)
        assertTrue(signedOut.getProblemsText().contains("Background služba neběží"))

        // commit() writes synchronously; the saved id and the work scheduled for id 7 give
        // WorkManager queued work to report.
        app.context.getSharedPreferences("chat_sync", Context.MODE_PRIVATE).edit().putInt("current_user_id", 7).commit()
        MessageSyncWorker.scheduleOptimizedSync(app.context, 7)
        // Only the notification permission is denied, so the problems text should name it while
        // the service complaint disappears.
        shadowOf(app.context as Application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val scheduled = diagnostics.performFullDiagnostics()
        assertEquals("WorkManager: Ve frontě", scheduled.workManagerStatus)
        val text = scheduled.getProblemsText()
        assertFalse(text.contains("Background služba neběží"))
        assertTrue(text.contains("Chybí oprávnění pro notifikace"))
    }
}
