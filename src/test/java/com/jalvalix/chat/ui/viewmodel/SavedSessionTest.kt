/*
 * Starts MainActivity with the admin from the stub already signed in through AppTestRule. The app
 * must open straight on the user list, with no login button and with the admin control shown.
 */
package com.jalvalix.chat.ui.viewmodel

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalvalix.chat.AppTestRule
import com.jalvalix.chat.MainActivity
import com.jalvalix.chat.Stub
import com.jalvalix.chat.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SavedSessionTest {
    // The stub's admin, signed in on an earlier start
    private val app = AppTestRule(signedIn = { Stub.login("admin", "admin123") })
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    @Test
    fun savedSessionSkipsLoginAndShowsAdminButton() {
        // This text marks the user list, reached without going through the login form.
        compose.waitForText("Přidat další kontakt:")
        compose.onNodeWithText("Přihlásit se").assertDoesNotExist()
        compose.onNodeWithContentDescription("Administrace").assertExists()
    }
}
