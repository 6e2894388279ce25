package com.jalvalix.chat.ui.screens

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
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
class LoginScreenTest {
    private val app = AppTestRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    @Test
    fun wrongPasswordShowsErrorAndRightOneReachesUserList() {
        val user = Stub.newUser("login")
        compose.onNodeWithText("Uživatelské jméno").performTextInput(user.username)
        compose.onNodeWithText("Heslo").performTextInput("spatne")
        compose.onNodeWithText("Přihlásit se").performClick()
        compose.waitForText("Nesprávné uživatelské jméno nebo heslo")
        compose.onNodeWithText("Heslo").performTextReplacement(Stub.PASSWORD)
        compose.onNodeWithText("Přihlásit se").performClick()
        compose.waitForText("Přidat další kontakt:")
    }
}
