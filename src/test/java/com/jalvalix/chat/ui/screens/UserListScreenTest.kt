/*
 * Drives the contact list as a signed-in user "me" with one connected contact "other". Each action
 * is checked on screen and then on the stub server through Stub.api. waitFor polls for a matcher.
 * answer completes whatever activity the app started for a result, as a picker or scanner would.
 * allowed reads the server's contact list for a user.
 */
package com.jalvalix.chat.ui.screens

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.client.android.Intents
import com.jalvalix.chat.AppTestRule
import com.jalvalix.chat.MainActivity
import com.jalvalix.chat.Stub
import com.jalvalix.chat.scrollToText
import com.jalvalix.chat.waitForDescription
import com.jalvalix.chat.waitForText
import java.io.File
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class UserListScreenTest {
    private val me = Stub.newUser("me")
    private val other = Stub.newUser("other").also { Stub.connect(me, it) }
    private val app = AppTestRule(signedIn = { me })
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    /**
     * Waits up to 10 seconds for at least one match. Unlike onNode, it does not fail when several
     * nodes match.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    // Answers the activity the app started for a result, as the picker or scanner would
    private fun answer(data: Intent): Intent = shadowOf(compose.activity).run {
        // Returns the intent the app launched, so a caller can check its action.
        nextStartedActivityForResult.intent.also { receiveResult(it, Activity.RESULT_OK, data) }
    }

    private fun allowed(id: Int) = runBlocking { Stub.api.getAllowedUsers(id) }.body()!!.data!!

    @Test
    fun contactsShowUnreadCountAndOpenChat() {
        compose.scrollToText(other.username)
        // Both texts must sit on one node, so the contact's row must show the name together with
        // "Online".
        compose.onNode(hasText(other.username) and hasText("Online")).assertExists()
        // The admin control must not appear for a user who is not an admin.
        compose.onNodeWithContentDescription("Administrace").assertDoesNotExist()
        runBlocking { repeat(2) { Stub.api.sendTextMessage(other.id, me.id, "Ahoj $it") } }
        // Advances the main looper's clock by 31 seconds, so timed work queued on it can run
        // before the test waits for the unread count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        // The two messages must show as the count "2" in the contact's row.
        waitFor(hasText(other.username) and hasText("2"))
        compose.onNodeWithText(other.username).performClick()
        compose.waitForText("Napište zprávu…")
    }

    @Test
    fun addContactByCode() {
        val third = Stub.newUser("third")
        compose.waitForText("Přidat další kontakt:")
        compose.onNodeWithText("Přidat").performClick()
        // Pressing "Přidat" with an empty code must ask for a code.
        compose.waitForText("Zadejte kód uživatele.")
        compose.onNodeWithText("Kód uživatele").performTextInput(third.uniqueCode)
        compose.onNodeWithText("Přidat").performClick()
        compose.scrollToText(third.username)
        // The new contact must be on the server's list as well as on screen.
        assertTrue(allowed(me.id).any { it.id == third.id })
        compose.onNodeWithContentDescription("Můj QR kód").performClick()
        compose.waitForDescription("QR kód")
        // The QR dialog must show my own unique code.
        compose.onNodeWithText(me.uniqueCode).assertExists()
    }

    @Test
    fun scannedCodeReachesServerAndShowsItsError() {
        compose.waitForText("Přidat další kontakt:")
        compose.onNodeWithContentDescription("Oskenovat QR kód").performClick()
        // hasClickAction picks the clickable entry among the nodes with this text.
        compose.onNode(hasText("Skenovat QR kód") and hasClickAction()).performClick()
        // A code no user has must come back as the server's error message.
        answer(Intent().putExtra(Intents.Scan.RESULT, "NEEXISTUJE"))
        compose.waitForText("Uživatel s tímto kódem neexistuje")
    }

    @Test
    fun appearOfflineReachesServer() {
        compose.waitForText("Neviditelný režim")
        // onNode needs exactly one toggleable node, the invisible-mode switch.
        compose.onNode(isToggleable()).performClick()
        compose.waitUntil(10_000) { allowed(other.id).first { it.id == me.id }.run { appearOffline && !isOnline } }
    }

    @Test
    fun contactNoteShowsOnRowAndServer() {
        compose.scrollToText(other.username)
        // The ancestor matcher picks the edit button inside the other user's row.
        compose.onNode(hasContentDescription("Upravit poznámku") and hasAnyAncestor(hasText(other.username))).performClick()
        compose.onNodeWithText("Poznámka").performTextInput("Kolega z práce")
        compose.onNodeWithText("Uložit").performClick()
        waitFor(hasText(other.username) and hasText("Kolega z práce"))
        compose.waitUntil(10_000) {
            runBlocking { Stub.api.getContactNotes(me.id) }.body()!!.data!!.any { it.contact_id == other.id && it.note == "Kolega z práce" }
        }
    }

    @Test
    fun avatarUploadReachesServerAndShows() {
        val png = File(app.context.filesDir, "avatar.png")
        // A 4×4 PNG in the app's files folder, returned to the picker as a file URI.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png.outputStream())
        compose.waitForText("Přidat další kontakt:")
        compose.onNodeWithContentDescription("Změnit avatar").performClick()
        // The avatar button must have launched ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, answer(Intent().setData(Uri.fromFile(png))).action)
        // The app must show a node described by my username once the avatar is changed.
        compose.waitForDescription(me.username)
        // A fresh login fetches the profile image URL the server now holds.
        val url = Stub.login(me.username).profileImage!!
        // The stored image must match the picked file byte for byte.
        assertArrayEquals(png.readBytes(), URL(url).readBytes())
    }
}
