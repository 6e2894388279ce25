/*
 * UI tests of the administration screen. They check that the user count matches the server and
 * that changing a user's role or a pair's messaging permission reaches both server and screen.
 * They also check that an account demoted after sign-in is refused. The account is promoted and
 * logged in again, so the session saved by AppTestRule holds the server's record after promotion.
 */
package com.jalvalix.chat.ui.screens

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalvalix.chat.AppTestRule
import com.jalvalix.chat.MainActivity
import com.jalvalix.chat.Stub
import com.jalvalix.chat.data.model.UserRole
import com.jalvalix.chat.waitForDescription
import com.jalvalix.chat.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AdminScreenTest {
    /**
     * The login result, not the registration result, is what the session keeps.
     */
    private val me = Stub.newUser("adm").let { runBlocking { Stub.api.setUserRole(1, it.id, "admin") }; Stub.login(it.username) }
    private val app = AppTestRule(signedIn = { me })
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    private fun serverUsers() = runBlocking { Stub.api.getUsers(1).body()!!.data!! }

    @Test
    fun statsRoleAndPermissionReachServer() {
        // u's role is changed; a and b are connected so a pair row with a permission switch exists
        // for them.
        val (u, a, b) = List(3) { Stub.newUser() }
        Stub.connect(a, b)
        compose.waitForDescription("Administrace")
        compose.onNodeWithContentDescription("Administrace").performClick()
        compose.waitForText("Uživatelé celkem")
        // The count is the second child of the label's parent and must equal the number of users
        // the server lists.
        compose.onNodeWithText("Uživatelé celkem").onParent().onChildAt(1).assertTextEquals("${serverUsers().size}")

        val list = compose.onNode(hasScrollAction())
        // Scrolling is retried until the list has loaded u's row.
        compose.waitUntil(10_000) { runCatching { list.performScrollToNode(hasText(u.username)) }.isSuccess }
        // Picks the button in the same row as u's name.
        compose.onNode(hasText("Nastavit jako admin") and hasParent(hasAnyChild(hasText(u.username)))).performClick()
        compose.waitForText("Role byla změněna")
        compose.waitUntil(5_000) { serverUsers().first { it.id == u.id }.role == UserRole.ADMIN }
        // The list shows the new role once the app has loaded the users again.
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasText("Nastavit jako uživatel") and hasParent(hasAnyChild(hasText(u.username)))).fetchSemanticsNodes().isNotEmpty()
        }
        // The snackbar would cover the row scrolled in at the bottom.
        compose.mainClock.advanceTimeBy(5_000)
        compose.onNodeWithText("Role byla změněna").assertDoesNotExist()

        val pair = "${a.username} ↔ ${b.username}"
        list.performScrollToNode(hasText(pair))
        // The switch carries no text tying it to the pair, so it is found by vertical overlap with
        // the centre of the pair's label.
        val y = compose.onNodeWithText(pair).fetchSemanticsNode().boundsInRoot.center.y
        val switch = compose.onNode(isToggleable() and SemanticsMatcher("beside $pair") { y in it.boundsInRoot.top..it.boundsInRoot.bottom })
        // The permission starts on; the click turns it off.
        switch.assertIsOn().performClick()
        compose.waitForText("Oprávnění bylo změněno")
        // Proof on the server: a's message to b is now refused with success false.
        compose.waitUntil(5_000) { runBlocking { Stub.api.sendTextMessage(a.id, b.id, "ahoj").body()?.success == false } }
        compose.waitUntil(5_000) { runCatching { switch.assertIsOff() }.isSuccess }
    }

    @Test
    fun demotedAdminSeesServerRefusal() {
        // Demoted on the server after the admin session was saved, so the app still offers
        // administration but the server refuses it.
        runBlocking { Stub.api.setUserRole(1, me.id, "user") }
        compose.waitForDescription("Administrace")
        compose.onNodeWithContentDescription("Administrace").performClick()
        // The refusal text is expected on exactly two nodes.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Nemáte oprávnění administrátora").fetchSemanticsNodes().size == 2 }
    }
}
