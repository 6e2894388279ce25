package com.jalvalix.chat

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.jalvalix.chat.data.model.User
import com.jalvalix.chat.data.offline.NetworkMonitor
import com.jalvalix.chat.network.NetworkModule
import com.jalvalix.chat.service.SessionManager
import com.jalvalix.chat.stub.StubChatServer
import com.jalvalix.chat.utils.PermissionManager
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** The stub chat server and the app's own API client pointed at it; accounts made per test. */
object Stub {
    const val PASSWORD = "heslo123"
    private var counter = 0

    val api by lazy { StubChatServer.ensureStarted(); NetworkModule.provideChatApiService() }

    fun login(username: String, password: String = PASSWORD): User =
        runBlocking { api.login(username, password).body()!!.data!! }

    /** A fresh account, so tests never share state on the server. */
    fun newUser(prefix: String = "user"): User {
        val name = "$prefix${System.nanoTime() % 1_000_000}${counter++}"
        return runBlocking { api.register(name, "$name@chat.test", PASSWORD).body()!!.data!! }
    }

    fun connect(a: User, b: User) {
        runBlocking { api.addContactByCode(a.id, b.uniqueCode) }
    }
}

/**
 * Prepares the app before MainActivity starts: the stub server, every permission it asks for,
 * a test WorkManager, a NetworkMonitor bound to this test's context and, when [signedIn] gives a
 * user, a saved session as a previous sign-in leaves it.
 */
class AppTestRule(private val grant: Boolean = true, private val signedIn: () -> User? = { null }) : ExternalResource() {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        Stub.api
        if (grant) shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(*PermissionManager.REQUIRED_PERMISSIONS, Manifest.permission.POST_NOTIFICATIONS)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        // Robolectric gives each test a new application; the singleton must not keep the old one.
        NetworkMonitor::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        signedIn()?.let { user ->
            SessionManager(context).saveSession(user, user.username, Stub.PASSWORD, true)
            context.getSharedPreferences("chat_sync", Context.MODE_PRIVATE).edit()
                .putInt("current_user_id", user.id).apply()
        }
    }

    /** Takes the network away or gives it back, as the system reports it to the app. */
    fun setOnline(online: Boolean) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val shadow = shadowOf(cm)
        val network = cm.activeNetwork ?: org.robolectric.shadows.ShadowNetwork.newInstance(1)
        shadow.setActiveNetworkInfo(
            org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED.takeIf { online } ?: android.net.NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                if (online) android.net.NetworkInfo.State.CONNECTED else android.net.NetworkInfo.State.DISCONNECTED
            )
        )
        shadow.networkCallbacks.forEach { if (online) it.onAvailable(network) else it.onLost(network) }
    }
}

fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForDescription(description: String, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }

/** Scrolls the screen's list to [text]; admins are everyone's contacts, so a new account's row may lie below. */
fun ComposeTestRule.scrollToText(text: String) = waitUntil(10_000) {
    runCatching { onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess
}
