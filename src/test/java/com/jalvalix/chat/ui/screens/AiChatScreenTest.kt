/*
 * UI test of the AI chat. History stored on the server before the screen opens is shown, a reply
 * to a new message appears, and clearing the history empties both the screen and the server. The
 * AI API client is used directly to seed the history and to check it afterwards.
 */
package com.jalvalix.chat.ui.screens

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalvalix.chat.AppTestRule
import com.jalvalix.chat.MainActivity
import com.jalvalix.chat.Stub
import com.jalvalix.chat.data.model.AiChatMessage
import com.jalvalix.chat.data.model.AiChatRequest
import com.jalvalix.chat.network.NetworkModule
import com.jalvalix.chat.waitForDescription
import com.jalvalix.chat.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AiChatScreenTest {
    private val me = Stub.newUser("ai")
    private val app = AppTestRule(signedIn = { me })
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    @Test
    fun historyShownReplyShownAndClearedOnServer() {
        val ai = NetworkModule.provideAiChatApiService()
        // Seeds one earlier user message so the screen has history to load when it opens.
        runBlocking { ai.sendMessage(AiChatRequest(me.id, listOf(AiChatMessage("user", "Dřívější otázka")), null)) }
        compose.waitForDescription("AI chat")
        compose.onNodeWithContentDescription("AI chat").performClick()
        compose.waitForText("Dřívější otázka")

        compose.onNode(hasSetTextAction()).performTextInput("Ahoj robote")
        compose.onNodeWithContentDescription("Odeslat").performClick()
        // The reply quotes the sent text; seeing it shows the whole round trip finished.
        compose.waitForText("Napsal(a) jste: „Ahoj robote“.")

        compose.onNodeWithContentDescription("Smazat historii").performClick()
        // Clearing must remove both the message and the reply that quotes it, hence the substring
        // match.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Ahoj robote", substring = true).fetchSemanticsNodes().isEmpty() }
        // The server's history must also be empty, not just the screen.
        compose.waitUntil(5_000) { runBlocking { ai.getHistory(me.id).body()!!.messages.isNullOrEmpty() } }
    }
}
