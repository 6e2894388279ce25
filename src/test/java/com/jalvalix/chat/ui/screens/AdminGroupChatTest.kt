/*
 * UI test that an admin finds the admin group, reads a message posted there and sends one that
 * reaches the server. The account is promoted with setUserRole before AppTestRule saves its
 * session, and demoted after each test.
 */
package com.jalvalix.chat.ui.screens

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalvalix.chat.AppTestRule
import com.jalvalix.chat.MainActivity
import com.jalvalix.chat.Stub
import com.jalvalix.chat.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AdminGroupChatTest {
    /**
     * Promotion happens at construction, before the rule's before() saves the session.
     */
    private val me = Stub.newUser("boss").also { runBlocking { Stub.api.setUserRole(1, it.id, "admin") } }
    private val app = AppTestRule(signedIn = { me })
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    /** Admins are everyone's contacts, so other tests don't get this one. */
    @After
    fun demote() {
        // JUnit runs @After methods even when the test fails, so the account is always demoted.
        runBlocking { Stub.api.setUserRole(1, me.id, "user") }
    }

    @Test
    fun adminReadsAndWritesTheAdminGroup() {
        // The account id makes the text unique to this run.
        runBlocking { Stub.api.sendAdminGroupMessage(1, "Vítej ${me.id}") }
        compose.waitForText("admin")
        // The group row may lie below the visible part of the list.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Admin skupina"))
        compose.onNodeWithText("Admin skupina").performClick()
        compose.waitForText("Vítej ${me.id}")
        compose.onNode(hasSetTextAction()).performTextInput("Pro adminy ${me.id}")
        compose.onNodeWithContentDescription("Odeslat").performClick()
        // Checks the server, not just the screen, that the message was stored with this sender.
        compose.waitUntil(10_000) {
            runBlocking { Stub.api.getAdminGroupMessages(me.id) }.body()!!.data!!.any { it.content == "Pro adminy ${me.id}" && it.senderId == me.id }
        }
        compose.waitForText("Pro adminy ${me.id}")
    }
}
