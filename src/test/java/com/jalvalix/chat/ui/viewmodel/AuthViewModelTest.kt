/*
 * Tests AuthViewModel without UI. It is built through its factory over a ChatRepository, and
 * checks what sign-in, restore and logout leave behind in SessionManager, in the "chat_sync"
 * preferences and in WorkManager's unique sync work. Network answers arrive off the main thread,
 * so settled() alternates idling the Robolectric main looper with short sleeps until the state
 * leaves Loading.
 */
package com.jalvalix.chat.ui.viewmodel

import android.content.Context
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.jalvalix.chat.AppTestRule
import com.jalvalix.chat.Stub
import com.jalvalix.chat.data.api.ChatApiService
import com.jalvalix.chat.data.repository.ChatRepository
import com.jalvalix.chat.service.MessageSyncWorker
import com.jalvalix.chat.service.SessionManager
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AuthViewModelTest {
    @get:Rule
    val app = AppTestRule()
    /**
     * Both getters build a fresh reader on each access, so they always see the persisted state.
     */
    private val session get() = SessionManager(app.context)
    private val syncPrefs get() = app.context.getSharedPreferences("chat_sync", Context.MODE_PRIVATE)

    private fun viewModel(api: ChatApiService = Stub.api) =
        AuthViewModelFactory(ChatRepository(api, app.context), app.context).create(AuthViewModel::class.java)

    /** Runs the main looper until the state leaves Loading (the network answers on another thread). */
    private fun AuthViewModel.settled(): AuthState {
        // The deadline is 10 seconds of wall time. Past it, the state is returned even if still
        // Loading, so the caller's assert fails on it.
        val end = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (authState.value != AuthState.Loading) return authState.value
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        return authState.value
    }

    /**
     * Gives the state of the one work item under this user's unique name, or null when there is
     * none.
     */
    private fun workState(id: Int) =
        WorkManager.getInstance(app.context).getWorkInfosForUniqueWork(MessageSyncWorker.workName(id)).get().singleOrNull()?.state

    @Test
    fun signInKeepsCredentialsOnlyWhenRememberedAndLogoutClearsAll() {
        val user = Stub.newUser("auth")
        val vm = viewModel()
        vm.login(user.username, "spatne")
        assertEquals(AuthState.Error("Nesprávné uživatelské jméno nebo heslo"), vm.settled())
        // Without rememberMe, the user is saved but no credentials are.
        vm.login(user.username, Stub.PASSWORD, rememberMe = false)
        assertEquals(user.id, (vm.settled() as AuthState.Success).user.id)
        assertEquals(user.id, session.getSavedUser()?.id)
        assertNull(session.getSavedCredentials())
        vm.login(user.username, Stub.PASSWORD, rememberMe = true)
        vm.settled()
        assertEquals(user.username to Stub.PASSWORD, session.getSavedCredentials())
        // Remembered sign-in also stores the user id for sync and enqueues that user's sync work.
        assertEquals(user.id, syncPrefs.getInt("current_user_id", -1))
        assertEquals(WorkInfo.State.ENQUEUED, workState(user.id))

        // Logout takes effect without idling, so the asserts follow it directly.
        vm.logout()
        assertEquals(AuthState.Initial, vm.authState.value)
        assertNull(session.getSavedUser())
        assertNull(session.getSavedCredentials())
        assertFalse(syncPrefs.contains("current_user_id"))
        // The sync work must be cancelled, not just left out of the preferences.
        assertEquals(WorkInfo.State.CANCELLED, workState(user.id))
    }

    /**
     * commit writes synchronously, so the next ViewModel sees the zeroed refreshed_at.
     */
    private fun expire() = app.context.getSharedPreferences("user_session", Context.MODE_PRIVATE)
        .edit().putLong("refreshed_at", 0L).commit()

    @Test
    fun restoreUsesSavedSessionThenRememberedCredentials() {
        val user = Stub.newUser("restore")
        session.saveSession(user, user.username, Stub.PASSWORD, true)
        // A proxy whose every call throws, so an API call fails the test.
        val noServer = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ChatApiService::class.java)) { _, m, _ ->
            throw AssertionError("server called: ${m.name}")
        } as ChatApiService
        // A fresh saved session must restore Success without any server call.
        assertEquals(AuthState.Success(user), viewModel(noServer).settled())

        expire()
        // Once refreshed_at is zeroed, the remembered credentials must sign in again on the
        // server, and the user is saved anew.
        assertEquals(user.id, (viewModel().settled() as AuthState.Success).user.id)
        assertEquals(user.id, session.getSavedUser()?.id)

        session.saveSession(user, user.username, Stub.PASSWORD, false)
        expire()
        // Once refreshed_at is zeroed, a session without remembered credentials must fall back to
        // Initial without calling the server.
        assertEquals(AuthState.Initial, viewModel(noServer).settled())
    }
}
