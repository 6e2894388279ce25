/*
 * Goes through the login and registration forms with AppTestRule and no signed-in user, checking
 * the error texts, arrival on the user list, and that signing out empties the saved session. The
 * text "Přidat další kontakt:" serves as the sign that the user list is shown.
 */
package com.jalvalix.chat.ui.screens

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalvalix.chat.AppTestRule
import com.jalvalix.chat.MainActivity
import com.jalvalix.chat.Stub
import com.jalvalix.chat.service.SessionManager
import com.jalvalix.chat.waitForText
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LoginScreenTest {
    private val app = AppTestRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    @Test
    fun wrongPasswordShowsErrorAndRightOneReachesUserList() {
        // The new user is signed in with Stub.PASSWORD, so "spatne" must be rejected.
        val user = Stub.newUser("login")
        compose.onNodeWithText("Uživatelské jméno").performTextInput(user.username)
        compose.onNodeWithText("Heslo").performTextInput("spatne")
        compose.onNodeWithText("Přihlásit se").performClick()
        compose.waitForText("Nesprávné uživatelské jméno nebo heslo")
        // The wrong password is replaced rather than appended to.
        compose.onNodeWithText("Heslo").performTextReplacement(Stub.PASSWORD)
        compose.onNodeWithText("Přihlásit se").performClick()
        compose.waitForText("Přidat další kontakt:")
    }

    @Test
    fun registerSignsInAndSignOutClearsSession() {
        // The name comes from nanoTime modulo one million, so repeated runs seldom register a name
        // that is already taken.
        val name = "reg${System.nanoTime() % 1_000_000}"
        compose.onNodeWithText("Nemáte účet? Zaregistrujte se").performClick()
        compose.onNodeWithText("Uživatelské jméno").performTextInput(name)
        compose.onNodeWithText("Heslo").performTextInput(Stub.PASSWORD)
        compose.onNodeWithText("Registrovat").performClick()
        // Registering without an e-mail must stop with the fill-in-all-fields error.
        compose.waitForText("Vyplňte všechna pole")
        compose.onNodeWithText("E-mail").performTextInput("$name@chat.test")
        compose.onNodeWithText("Registrovat").performClick()
        compose.waitForText("Přidat další kontakt:")
        // The new name must show on the user list.
        compose.onNodeWithText(name).assertExists()
        Stub.login(name)
        compose.onNodeWithContentDescription("Odhlásit se").performClick()
        compose.waitForText("Přihlásit se")
        // Fresh SessionManager instances read what is stored for the app context. This shows that
        // signing out cleared the saved user and the credentials.
        assertNull(SessionManager(app.context).getSavedUser())
        assertNull(SessionManager(app.context).getSavedCredentials())
    }
}
