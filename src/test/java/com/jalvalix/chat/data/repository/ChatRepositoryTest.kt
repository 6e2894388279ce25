/*
 * Tests ChatRepository's outbox. Sends made offline become local placeholders kept in
 * MessageOutboxStore, and flushOutbox delivers them later. Only some network errors count as
 * offline. The first test uses the stub server and AppTestRule's connectivity switch. The second
 * builds Retrofit clients whose every call throws a chosen IOException.
 */
package com.jalvalix.chat.data.repository

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalvalix.chat.AppTestRule
import com.jalvalix.chat.Stub
import com.jalvalix.chat.data.api.ChatApiService
import com.jalvalix.chat.data.model.DeliveryStatus
import com.jalvalix.chat.data.offline.MessageOutboxStore
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@RunWith(AndroidJUnit4::class)
class ChatRepositoryTest {
    @get:Rule
    val app = AppTestRule()

    private fun serverTexts(a: Int, b: Int) =
        runBlocking { Stub.api.getMessages(a, b).body()!!.data!!.map { it.content } }

    @Test
    fun offlineSendsAreQueuedAndFlushedWhenOnline() = runBlocking {
        val (a, b, stranger) = List(3) { Stub.newUser("outbox") }
        Stub.connect(a, b)
        val repo = ChatRepository(Stub.api, app.context)
        app.setOnline(false)
        // Offline, the send returns a placeholder marked NOT_DELIVERED instead of failing, and
        // getPendingMessages lists its id for this pair.
        val placeholder = repo.sendTextMessage(a.id, b.id, "offline ahoj").getOrThrow()
        assertEquals(DeliveryStatus.NOT_DELIVERED, placeholder.messageDeliveryStatus)
        assertEquals(listOf(placeholder.id), repo.getPendingMessages(a.id, b.id).map { it.id })
        // The image is queued and its file then deleted, so it cannot be uploaded at flush time;
        // the outbox check at the end expects its entry to be gone.
        val image = File(app.context.cacheDir, "gone.png").apply { writeBytes(byteArrayOf(1, 2)) }
        repo.sendImageMessage(a.id, b.id, image).getOrThrow()
        image.delete()
        // The server refuses this one: no permission to write to a stranger.
        val refused = repo.sendTextMessage(a.id, stranger.id, "nesmím").getOrThrow()
        assertEquals(emptyList<String>(), serverTexts(a.id, b.id))

        app.setOnline(true)
        // flushOutbox returns pairs of local id and the server's message; only the text to b is
        // expected to get through.
        val sent = repo.flushOutbox()
        assertEquals(listOf(placeholder.id), sent.map { it.first })
        assertEquals("offline ahoj", sent.single().second.content)
        assertEquals(DeliveryStatus.DELIVERED, sent.single().second.messageDeliveryStatus)
        assertEquals(listOf("offline ahoj"), serverTexts(a.id, b.id))
        assertEquals(emptyList<Any>(), repo.getPendingMessages(a.id, b.id))
        // Of the three queued sends only the refused one stays, with one failed attempt counted.
        val left = MessageOutboxStore(app.context).getAll().single()
        assertEquals(refused.id to 1, left.localId to left.attempts)
    }

    /**
     * The interceptor throws before any connection is made, so the base URL is never contacted and
     * every call fails with the given error.
     */
    private fun failingApi(error: IOException): ChatApiService = Retrofit.Builder()
        .baseUrl("http://chat.test/chatmist/")
        .client(OkHttpClient.Builder().addInterceptor { throw error }.build())
        .addConverterFactory(GsonConverterFactory.create())
        .build().create(ChatApiService::class.java)

    @Test
    fun onlyUnreachableAndTimeoutCountAsOffline() = runBlocking {
        // UnknownHostException and SocketTimeoutException are expected to count as offline;
        // ConnectException is not, and its own message passes through unchanged.
        for (error in listOf(UnknownHostException("chat.test"), SocketTimeoutException("timeout"), ConnectException("refused"))) {
            val repo = ChatRepository(failingApi(error), app.context)
            val offline = error !is ConnectException
            // For offline errors login maps the failure to the Czech message asking to check the
            // connection.
            val login = repo.login("jana", "jana123").exceptionOrNull()?.message
            assertEquals(if (offline) "Zkontrolujte internetové připojení" else "refused", login)
            val send = repo.sendTextMessage(1, 2, "ahoj")
            // Only offline errors queue the send, so only then does the outbox report pending
            // messages.
            assertEquals(offline, repo.hasPendingOutboxMessages())
            if (offline) {
                assertTrue(MessageOutboxStore.isLocalId(send.getOrThrow().id))
                // Removing the placeholder empties the outbox, so the next round's pending check
                // starts clean.
                MessageOutboxStore(app.context).remove(send.getOrThrow().id)
            } else assertEquals("refused", send.exceptionOrNull()?.message)
        }
    }
}
