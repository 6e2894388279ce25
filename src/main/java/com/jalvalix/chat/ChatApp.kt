/*
 * Runs the app's navigation as one composable: the current screen, the signed-in user, the open
 * chat partner and the image URL for the AI editor are held in remembered state, and changing that
 * state swaps the screen. The AuthViewModel's currentUser flow overrides the screen whenever it
 * emits, sending a null user to Login and anyone else to UserList. Each screen gets callbacks that
 * set the next screen, and the system back handler repeats the same moves. A permission gate is
 * shown before any screen until all permissions are granted.
 */
package com.jalvalix.chat

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel

import com.jalvalix.chat.data.model.User
import com.jalvalix.chat.data.repository.ChatRepository
import com.jalvalix.chat.network.NetworkModule
import com.jalvalix.chat.ui.components.PermissionRequestScreen
import com.jalvalix.chat.ui.screens.AdminScreen
import com.jalvalix.chat.ui.screens.AiChatScreen
import com.jalvalix.chat.ui.screens.AiImageEditorScreen
import com.jalvalix.chat.ui.screens.ChatScreen
import com.jalvalix.chat.ui.screens.LoginScreen
import com.jalvalix.chat.ui.screens.UserListScreen
import com.jalvalix.chat.ui.viewmodel.AuthViewModel
import com.jalvalix.chat.ui.viewmodel.AuthViewModelFactory
import com.jalvalix.chat.ui.viewmodel.ChatViewModel
import com.jalvalix.chat.ui.viewmodel.ChatViewModelFactory
import com.jalvalix.chat.utils.FileUtils
import com.jalvalix.chat.utils.PermissionManager

@Composable
fun ChatApp(
    onViewModelCreated: (ChatViewModel) -> Unit,
    permissionManager: PermissionManager
) {
    // These use remember rather than rememberSaveable, so the screen and selections reset to Login
    // and null whenever the composition is recreated.
    val currentScreen = remember { mutableStateOf(Screen.Login) }
    val currentUser = remember { mutableStateOf<User?>(null) }
    val selectedChatUser = remember { mutableStateOf<User?>(null) }
    val aiEditImageUrl = remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current

    // viewModel() uses the factory only when no instance exists yet for the owner, so later
    // recompositions build a ChatRepository that goes unused; the two view models each get their
    // own repository.
    val authViewModel: AuthViewModel = viewModel(
        factory = AuthViewModelFactory(
            ChatRepository(NetworkModule.provideChatApiService(), context),
            context
        )
    )

    val chatViewModel: ChatViewModel = viewModel(
        factory = ChatViewModelFactory(
            ChatRepository(NetworkModule.provideChatApiService(), context),
            context
        )
    )

    // This runs in the composable body, so the callback fires on every recomposition with the same
    // instance and must tolerate repeated calls.
    onViewModelCreated(chatViewModel)

    // Login state comes from this flow, not from LoginScreen's callback; the LaunchedEffect below
    // turns each emission into a screen change.
    val user by authViewModel.currentUser.collectAsState()

    // Resume foreground sync once the view model is available.
    LaunchedEffect(chatViewModel) {
        // Keyed on the view model, so this runs once per instance rather than on every
        // recomposition.
        chatViewModel.resumeForegroundSync()
    }

    // Android System Back Button Handling
    BackHandler(enabled = currentScreen.value == Screen.Chat || currentScreen.value == Screen.Admin || currentScreen.value == Screen.AiEditor || currentScreen.value == Screen.AiChat) {
        // Back is handled only on Chat, Admin, AiEditor and AiChat; on Login and UserList the
        // press goes to the default handler.
        when (currentScreen.value) {
            Screen.Chat -> {
                selectedChatUser.value = null
                currentScreen.value = Screen.UserList
                // Same as ChatScreen's onBack, including the allowed-users refresh, which is
                // skipped if no user is stored.
                currentUser.value?.let { chatViewModel.loadAllowedUsers(it.id) }
            }
            Screen.Admin -> {
                currentScreen.value = Screen.UserList
                currentUser.value?.let { chatViewModel.loadAllowedUsers(it.id) }
            }
            Screen.AiEditor -> {
                // A partner is still set only when the editor was opened from a chat, because
                // leaving Chat clears it; for example, opening the editor from the list with no
                // partner returns to UserList.
                if (selectedChatUser.value != null) {
                    currentScreen.value = Screen.Chat
                } else {
                    currentScreen.value = Screen.UserList
                }
            }
            Screen.AiChat -> {
                currentScreen.value = Screen.UserList
            }
            else -> {}
        }
    }

    // EXPLICITLY check the user state and navigate
    LaunchedEffect(user) {
        // currentUser is copied before the screen is chosen because every screen branch below
        // reads this copy. The effect also runs on first composition, so a user already present
        // skips Login.
        currentUser.value = user
        if (user != null) {
            currentScreen.value = Screen.UserList
        } else {
            currentScreen.value = Screen.Login
        }
    }

    DisposableEffect(Unit) {
        onDispose {
        }
    }

    // Permissions are checked only once, on first composition; after that only the grant callback
    // can open the gate.
    val hasPermissions = remember { mutableStateOf(permissionManager.hasAllPermissions()) }

    // Check permissions
    if (!hasPermissions.value) {
        PermissionRequestScreen(
            permissionManager = permissionManager,
            onPermissionsGranted = { hasPermissions.value = true }
        )
    } else {
        when (currentScreen.value) {
            Screen.Login -> {
                // This sets UserList at once, but that branch draws nothing until the auth flow
                // supplies a user, so the screen stays blank until it does.
                LoginScreen(
                    onLoginSuccess = {
                        currentScreen.value = Screen.UserList
                    }
                )
            }
            Screen.UserList -> {
                // Each branch renders nothing while currentUser is null, so a screen without a
                // signed-in user shows an empty frame instead of failing.
                currentUser.value?.let { u ->
                    UserListScreen(
                        currentUser = u,
                        onUserClick = { selectedUser ->
                            selectedChatUser.value = selectedUser
                            currentScreen.value = Screen.Chat
                        },
                        onLogout = {
                            authViewModel.logout()
                            currentUser.value = null
                            selectedChatUser.value = null
                            currentScreen.value = Screen.Login
                        },
                        onAdminClick = {
                            currentScreen.value = Screen.Admin
                        },
                        onAiEditClick = {
                            aiEditImageUrl.value = null
                            currentScreen.value = Screen.AiEditor
                        },
                        onAiChatClick = {
                            currentScreen.value = Screen.AiChat
                        },
                        viewModel = chatViewModel,
                        authViewModel = authViewModel
                    )
                }
            }
            Screen.Admin -> {
                currentUser.value?.let { u ->
                    AdminScreen(
                        currentUser = u,
                        onBack = {
                            currentScreen.value = Screen.UserList
                        }
                    )
                }
            }
            Screen.Chat -> {
                currentUser.value?.let { u ->
                    selectedChatUser.value?.let { chat ->
                        ChatScreen(
                            currentUser = u,
                            targetUser = chat,
                            onBack = {
                                selectedChatUser.value = null
                                currentScreen.value = Screen.UserList
                                // Load allowed users when returning to the list
                                chatViewModel.loadAllowedUsers(u.id)
                            },
                            onAiEditClick = { imageUrl ->
                                aiEditImageUrl.value = imageUrl
                                currentScreen.value = Screen.AiEditor
                            }
                        )
                    }
                }
            }
            Screen.AiEditor -> {
                currentUser.value?.let { u ->
                    AiImageEditorScreen(
                        currentUserId = u.id,
                        initialImageUrl = aiEditImageUrl.value,
                        onBack = {
                            if (selectedChatUser.value != null) {
                                // Same partner test as the back handler's AiEditor case, so both
                                // back paths land on the same screen.
                                currentScreen.value = Screen.Chat
                            } else {
                                currentScreen.value = Screen.UserList
                            }
                        },
                        onSendResult = { bitmap ->
                            val file = FileUtils.saveBitmapToFile(context, bitmap)
                            val targetUser = selectedChatUser.value
                            if (targetUser != null && file != null) {
                                // The edited bitmap goes to the open chat partner and the view
                                // returns there. With no partner, or no file from
                                // saveBitmapToFile, the result is dropped and the list is shown.
                                chatViewModel.sendImageMessage(u.id, targetUser.id, file)
                                currentScreen.value = Screen.Chat
                            } else {
                                currentScreen.value = Screen.UserList
                            }
                        }
                    )
                }
            }
            Screen.AiChat -> {
                // AiChat needs only the user id, and back always returns to UserList whatever
                // screen opened it.
                currentUser.value?.let { u ->
                    AiChatScreen(
                        currentUserId = u.id,
                        onBack = {
                            currentScreen.value = Screen.UserList
                        }
                    )
                }
            }
        }
    }
}
