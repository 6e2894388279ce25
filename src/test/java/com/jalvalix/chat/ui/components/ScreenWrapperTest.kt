/*
 * UI test that the offline banner appears and disappears as AppTestRule.setOnline reports the
 * network lost and back, on the screen a signed-in user sees.
 */
package com.jalvalix.chat.ui.components

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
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
class ScreenWrapperTest {
    /**
     * Made when the test instance is built, so the signedIn lambda has it when the rule runs.
     */
    private val me = Stub.newUser("net")
    private val app = AppTestRule(signedIn = { me })
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    @Test
    fun offlineBannerFollowsTheNetwork() {
        // Waiting for the username ensures the signed-in screen is up before the network is
        // toggled.
        compose.waitForText(me.username)
        compose.onNodeWithText("Jste offline").assertDoesNotExist()
        app.setOnline(false)
        compose.waitForText("Jste offline")
        app.setOnline(true)
        // The banner may take time to leave, so this waits for it to disappear rather than
        // asserting at once.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Jste offline").fetchSemanticsNodes().isEmpty() }
    }
}
