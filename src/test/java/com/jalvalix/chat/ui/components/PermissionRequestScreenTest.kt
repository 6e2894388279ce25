/*
 * UI test that MainActivity keeps the user on the permission screen until every required
 * permission is granted. AppTestRule is built with grant = false, and the RuleChain runs it before
 * the compose rule starts the activity.
 */
package com.jalvalix.chat.ui.components

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalvalix.chat.AppTestRule
import com.jalvalix.chat.MainActivity
import com.jalvalix.chat.utils.PermissionManager
import com.jalvalix.chat.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PermissionRequestScreenTest {
    private val app = AppTestRule(grant = false)
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * outerRule(app) makes AppTestRule's before() run ahead of the activity launch.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    /**
     * Confirms the rationale dialog and checks that it has closed.
     */
    private fun confirmDialog() {
        compose.waitForText("Oprávnění potřebná")
        // The screen has a button with the same label, so the dialog's one is picked by its dialog
        // ancestor.
        compose.onNode(hasText("Povolit oprávnění") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("Oprávnění potřebná").assertDoesNotExist()
    }

    @Test
    fun missingPermissionsBlockUntilGranted() {
        compose.onNodeWithText("Nastavení oprávnění").assertExists()
        confirmDialog()
        // Still missing: the button shows the rationale again
        compose.onNodeWithText("Povolit oprávnění").performClick()
        confirmDialog()
        // The login screen stays hidden while permissions are missing.
        compose.onNodeWithText("Přihlásit se").assertDoesNotExist()
        // Once the shadow grants them, the next click on the screen's button lets the app go on to
        // login.
        shadowOf(compose.activity.application).grantPermissions(*PermissionManager.REQUIRED_PERMISSIONS)
        compose.onNodeWithText("Povolit oprávnění").performClick()
        compose.waitForText("Přihlásit se")
        compose.onNodeWithText("Nastavení oprávnění").assertDoesNotExist()
    }
}
