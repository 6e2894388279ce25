/*
 * Drives the chat screen of MainActivity under Robolectric against the stub server and checks each
 * action twice: on screen through Compose test matchers, and in the server's history read back
 * through Stub.api. Each test instance creates a user "me" and a partner with Stub.newUser,
 * connects them, and hands me to AppTestRule as the signed-in user. Most tests follow the same
 * pattern. First they seed messages through the API. Then openChat reaches the chat from the
 * contact list. After that, the helpers type, attach files or wait for images while the test polls
 * chat() or the ChatViewModel.
 */
package com.jalvalix.chat.ui.screens

import android.app.Activity
import android.app.DownloadManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalvalix.chat.AppTestRule
import com.jalvalix.chat.MainActivity
import com.jalvalix.chat.Stub
import com.jalvalix.chat.scrollToText
import com.jalvalix.chat.data.model.DeliveryStatus
import com.jalvalix.chat.data.model.MessageType
import com.jalvalix.chat.ui.viewmodel.ChatViewModel
import com.jalvalix.chat.waitForDescription
import com.jalvalix.chat.waitForText
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** Names picked content by its last path segment, as a picker's content provider does. */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * Type, insert, update and delete are inert; the tests only read the display name through
     * query.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}

@RunWith(AndroidJUnit4::class)
class ChatScreenTest {
    /**
     * JUnit builds a new instance for every test, so these users are created and connected afresh
     * before each one.
     */
    private val me = Stub.newUser("me")
    private val partner = Stub.newUser("partner").also { Stub.connect(me, it) }
    /**
     * signedIn is a lambda, so AppTestRule receives me only when it calls the lambda, not when
     * this field is built.
     */
    private val app = AppTestRule(signedIn = { me })
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The app rule is the outer rule, so its setup runs before the compose rule launches
     * MainActivity and its teardown runs after the activity is gone.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    /**
     * The ViewModel is looked up in the current activity's store on each access. That gives the
     * offline tests the delivery state the screen itself holds.
     */
    private val vm get() = ViewModelProvider(compose.activity)[ChatViewModel::class.java]

    /**
     * Reads the stored history between me and partner straight from the stub API, bypassing the
     * app. The !! make the test fail if the body or its data is missing.
     */
    private fun chat() = runBlocking { Stub.api.getMessages(me.id, partner.id).body()!!.data!! }

    /** Opens the chat with the partner, who has written [first] before, and waits until it has loaded. */
    private fun openChat(first: String? = null) {
        // The partner's message is stored before the chat is opened, so it is part of the history
        // the screen loads.
        first?.let { runBlocking { Stub.api.sendTextMessage(partner.id, me.id, it) } }
        // Admins are everyone's contacts, so the partner may lie below them.
        compose.scrollToText(partner.username)
        compose.onNodeWithText(partner.username).performClick()
        // With no first message, the test waits for the input field's placeholder, which appears
        // once the chat screen is up.
        compose.waitForText(first ?: "Napište zprávu…")
    }

    private fun send(text: String) {
        // onNode needs exactly one node with a set-text action, so the message field must be the
        // only editable field on screen.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Odeslat").performClick()
    }

    /** Answers the attach button's picker with the content [bytes] named [name]. */
    private fun attach(name: String, bytes: ByteArray) {
        // The authority matches the one PickedFiles is registered under. That provider is what
        // gives the picked file its name.
        val uri = Uri.parse("content://t3.picked/$name")
        // The shadow resolver hands these bytes to the app when it opens this URI.
        shadowOf(compose.activity.contentResolver).registerInputStream(uri, bytes.inputStream())
        compose.onNodeWithContentDescription("Přiložit soubor").performClick()
        // The attach button must have started an activity for result. Without one, the following
        // lines have no intent to work with.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // Delivers RESULT_OK with the URI as data, as a real content picker would.
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Waits for [count] images drawn with their loaded size, so clicks hit them. */
    private fun waitForImages(count: Int) = compose.waitUntil(10_000) {
        // Only nodes with a height above zero count, so images that are not yet laid out at their
        // loaded size are skipped. The count must be equal, so an extra image also keeps the wait
        // going.
        compose.onAllNodesWithContentDescription("Obrázek").fetchSemanticsNodes().count { it.size.height > 0 } == count
    }

    /**
     * A 40×30 RGB image encoded as a real PNG, so the app and server get decodable image bytes.
     */
    private fun png() = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    @Test
    fun textIsSentReceivedMarkedReadAndDeleted() {
        // Opening the chat should mark the partner's earlier message as read on the server.
        openChat("Čau")
        // Opening the chat should also make a node described "Synchronizace" appear.
        compose.waitForDescription("Synchronizace")
        // single() also asserts that the history holds only that one message at this point.
        compose.waitUntil(10_000) { chat().single().isRead }
        // The partner writes while the chat is open, just before the reply goes out.
        runBlocking { Stub.api.sendTextMessage(partner.id, me.id, "Jak se máš?") }
        send("Ahoj")
        // The test checks the server first, then the screen.
        compose.waitUntil(10_000) { chat().any { it.content == "Ahoj" } }
        compose.waitForText("Ahoj")
        // The partner's message was stored while the chat was open, so it gets a longer wait than
        // the others.
        compose.waitForText("Jak se máš?", 20_000)
        // onNode requires exactly one match, so only one of the three messages may carry this
        // delete control.
        compose.onNodeWithContentDescription("Smazat zprávu").performClick()
        // A second click on the "Smazat" text confirms the deletion.
        compose.onNodeWithText("Smazat").performClick()
        // The message must leave the server before the screen is checked.
        compose.waitUntil(10_000) { chat().none { it.content == "Ahoj" } }
        // The server answers the app a moment after it has deleted the message.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Ahoj").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun scrollingToTopPagesOlderMessagesIn() {
        // Stores 205 messages from me, named m0 to m204, so m204 is the newest and m0 the oldest.
        runBlocking { repeat(205) { Stub.api.sendTextMessage(me.id, partner.id, "m$it") } }
        openChat()
        compose.waitForText("m204")
        // Paging in scrolls back to the newest, so scroll up until the oldest one is on screen.
        compose.waitUntil(10_000) {
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
            compose.onAllNodesWithText("m0").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun filesShowAsImageOrCardAndOpenFullScreen() {
        runBlocking {
            // The partner sends their.png as a multipart file message, with the ids as plain
            // request bodies.
            Stub.api.sendFileMessage(
                partner.id.toString().toRequestBody(), me.id.toString().toRequestBody(),
                MultipartBody.Part.createFormData("file", "their.png", png().toRequestBody())
            )
        }
        // The provider must be registered before attach, which needs it to name the picked
        // content.
        Robolectric.setupContentProvider(PickedFiles::class.java, "t3.picked")
        openChat()
        // These viewer controls are expected for every image, whoever sent it.
        val controls = listOf("Zavřít", "Stáhnout", "Sdílet", "AI Úprava", "Resetovat")
        waitForImages(1)
        compose.onNodeWithContentDescription("Obrázek").performClick()
        controls.forEach { compose.onNodeWithContentDescription(it).assertExists() }
        // The partner's image must not offer deletion in the viewer; further on, my own image must
        // offer it.
        compose.onNodeWithContentDescription("Smazat").assertDoesNotExist()
        compose.onNodeWithContentDescription("Zavřít").performClick()

        attach("pic.png", png())
        waitForImages(2)
        // single also asserts that exactly one message in the history was sent by me.
        val url = chat().single { it.senderId == me.id }.imageUrl!!
        assertTrue(url.endsWith("pic.png"))
        // Index 1 is the second image node, taken to be my newer upload.
        compose.onAllNodesWithContentDescription("Obrázek")[1].performClick()
        (controls + "Smazat").forEach { compose.onNodeWithContentDescription(it).assertExists() }
        compose.onNodeWithContentDescription("Sdílet").performClick()
        // Sharing starts a chooser, so the actual share intent is its EXTRA_INTENT. That intent
        // should carry the image URL as text.
        val share = shadowOf(compose.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(url, share.getStringExtra(Intent.EXTRA_TEXT))
        compose.onNodeWithContentDescription("Stáhnout").performClick()
        // The download should be enqueued with the system DownloadManager for the same URL, and a
        // toast should confirm it.
        val downloads = shadowOf(app.context.getSystemService(DownloadManager::class.java))
        assertEquals("Stahování zahájeno", ShadowToast.getTextOfLatestToast())
        assertEquals(url, shadowOf(downloads.getRequest(0)).uri.toString())
        compose.onNodeWithContentDescription("Zavřít").performClick()

        // Minimal PDF bytes, used to check that a non-image file shows as a card with its name.
        attach("doc.pdf", "%PDF-1.4\n%%EOF\n".toByteArray())
        compose.waitForText("doc.pdf")
        // The name is matched as a substring, so the node is found even when its text holds more
        // than the name.
        compose.onNodeWithText("doc.pdf", substring = true).performClick()
        compose.onNodeWithText("Otevřít v aplikaci").performClick()
        val doc = chat().single { it.imageUrl.orEmpty().endsWith("doc.pdf") }.imageUrl
        // Opening in an app must start ACTION_VIEW with the document's stored URL as data.
        assertEquals(Intent.ACTION_VIEW to doc, shadowOf(compose.activity).nextStartedActivity.let { it.action to it.dataString })
        // The AI edit control must not appear for a document.
        compose.onNodeWithContentDescription("AI Úprava").assertDoesNotExist()
        compose.onNodeWithContentDescription("Smazat").performClick()
        compose.waitUntil(10_000) { chat().none { it.imageUrl.orEmpty().endsWith("doc.pdf") } }
        // After the PDF is deleted, the two images remain.
        assertEquals(2, chat().size)
    }

    @Test
    fun voiceMessageSendsItsLength() {
        openChat("Nahraj mi to")
        compose.onNodeWithContentDescription("Nahrát hlasovou zprávu").performClick()
        // Advances the main looper's clock by 5 seconds while the recording runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        compose.onNodeWithContentDescription("Zastavit nahrávání").performClick()
        compose.waitForText("0:05")
        val audio = chat().single { it.senderId == me.id }
        // The server must store the message as AUDIO with a duration of 5 seconds.
        assertEquals(MessageType.AUDIO to 5, audio.messageType to audio.audioDuration)
        // ShadowMediaPlayer plays only sources it has been told about, so the stored URL is
        // registered with a length of 5000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.imageUrl), ShadowMediaPlayer.MediaInfo(5000, 0))
        compose.onNodeWithContentDescription("Přehrát").performClick()
        compose.waitForDescription("Zastavit")
        // 6 seconds is past the 5-second clip, so playback should end and the control return to
        // "Přehrát".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        compose.waitForDescription("Přehrát")
    }

    @Test
    fun offlineTextWaitsInOutboxUntilNetworkReturns() {
        openChat()
        app.setOnline(false)
        send("Ve frontě")
        compose.waitForText("Ve frontě")
        // While offline, the text shows on screen from the ViewModel, marked NOT_DELIVERED.
        assertEquals(DeliveryStatus.NOT_DELIVERED, vm.messages.value.single().messageDeliveryStatus)
        // Nothing has reached the server yet.
        assertTrue(chat().isEmpty())
        // The partner writes while the app is offline, so this message must arrive after the
        // network returns.
        runBlocking { Stub.api.sendTextMessage(partner.id, me.id, "Mezitím") }
        app.setOnline(true)
        compose.waitUntil(10_000) { chat().any { it.content == "Ve frontě" } }
        // Once the outbox has sent it, the same local message must turn DELIVERED.
        compose.waitUntil(10_000) { vm.messages.value.single { it.content == "Ve frontě" }.messageDeliveryStatus == DeliveryStatus.DELIVERED }
        // Exactly one node may show the text, so the sent copy must not duplicate the queued one.
        assertEquals(1, compose.onAllNodesWithText("Ve frontě").fetchSemanticsNodes().size)
        compose.waitForText("Mezitím", 20_000)
    }

    @Test
    fun queuedTextStaysOutOfAnotherChatOpenedBeforeItIsSent() {
        openChat()
        app.setOnline(false)
        send("Ve frontě")
        compose.waitForText("Ve frontě")
        compose.onNodeWithContentDescription("Zpět").performClick()
        // Offline, the contact list holds only the admin.
        compose.waitForText("admin")
        compose.onNodeWithText("admin").performClick()
        compose.waitForText("Napište zprávu…")
        // Sends from user id 1, which this test takes to be the admin whose chat is now open.
        runBlocking { Stub.api.sendTextMessage(1, me.id, "Ahoj") }
        app.setOnline(true)
        compose.waitUntil(10_000) { chat().any { it.content == "Ve frontě" } }
        compose.waitForText("Ahoj", 20_000)
        // The queued text was sent to the partner and must not show in the admin's chat.
        compose.onNodeWithText("Ve frontě").assertDoesNotExist()
    }
}
