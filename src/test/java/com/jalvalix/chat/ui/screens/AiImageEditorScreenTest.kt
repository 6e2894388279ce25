/*
 * UI test of the AI image editor path. An image in a chat opens full size and goes to the editor
 * with its aspect ratio kept. Generating asks for a prompt first. The result sent back to chat
 * reaches the server as a new image message. Each run makes two fresh accounts and connects them,
 * so the chat holds only this test's images.
 */
package com.jalvalix.chat.ui.screens

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalvalix.chat.AppTestRule
import com.jalvalix.chat.MainActivity
import com.jalvalix.chat.Stub
import com.jalvalix.chat.scrollToText
import com.jalvalix.chat.data.model.MessageType
import com.jalvalix.chat.waitForDescription
import com.jalvalix.chat.waitForText
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AiImageEditorScreenTest {
    private val me = Stub.newUser("aied")
    private val other = Stub.newUser("foto")
    private val app = AppTestRule(signedIn = { me })
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    /** Waits until the image has loaded (it has no height before), so later clicks don't miss. */
    private fun waitShown(description: String) = compose.waitUntil(10_000) {
        // One node with this description having a height is enough.
        compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().any { it.size.height > 0 }
    }

    private fun messages() = runBlocking { Stub.api.getMessages(me.id, other.id).body()!!.data!! }

    @Test
    fun chatImageEditedAndResultSentToChat() {
        Stub.connect(me, other)
        // A 64×48 PNG built in memory; the ratio 64/48 is checked once the editor shows it.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it) }
        // Uploads the PNG as a file message in the conversation; its URL lets the edited image be
        // told apart later.
        val original = runBlocking {
            Stub.api.sendFileMessage(
                "${other.id}".toRequestBody(), "${me.id}".toRequestBody(),
                MultipartBody.Part.createFormData("file", "foto.png", png.toByteArray().toRequestBody())
            ).body()!!.data!!.imageUrl
        }
        // Admins made by other tests are everyone's contacts, so the list may need scrolling.
        compose.scrollToText(other.username)
        compose.onNodeWithText(other.username).performClick()
        waitShown("Obrázek")
        compose.onNodeWithContentDescription("Obrázek").performClick()
        compose.waitForDescription("AI Úprava")
        compose.onNodeWithContentDescription("AI Úprava").performClick()
        compose.waitForDescription("Zdrojový obrázek")
        val shown = compose.onNodeWithContentDescription("Zdrojový obrázek").fetchSemanticsNode().size
        // 64 / 48 is about 1.333, and 0.02 allows for pixel rounding of the laid-out size.
        assertEquals(64f / 48, shown.width.toFloat() / shown.height, 0.02f)

        // Generating with no prompt is expected to show the "Zadejte prompt" message instead of
        // starting.
        compose.onNodeWithText("Generovat").performScrollTo().performClick()
        compose.waitForText("Zadejte prompt")
        compose.onNode(hasSetTextAction()).performTextInput("modrá obloha")
        compose.onNodeWithText("Generovat").performScrollTo().performClick()
        // Both the result and its history entry must be loaded before sending.
        waitShown("Výsledek")
        waitShown("Historie")
        compose.onNodeWithText("Odeslat do chatu").performScrollTo().performClick()

        // The attach button shows the app is back on the chat screen.
        compose.waitForDescription("Přiložit soubor")
        // A new image from me with a URL other than the original's proves the edited result was
        // sent.
        compose.waitUntil(10_000) { messages().any { it.senderId == me.id && it.messageType == MessageType.IMAGE && it.imageUrl != original } }
        // The chat then shows both images, original and edited.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Obrázek").fetchSemanticsNodes().size == 2 }
    }
}
