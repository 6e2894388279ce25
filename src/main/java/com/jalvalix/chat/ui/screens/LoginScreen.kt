/*
 * Renders one form that switches between login and registration, checks for blank fields locally,
 * and passes submission to AuthViewModel. The view model's authState drives the screen. Loading
 * disables every input and puts a spinner in the button, Error supplies the message, and Success
 * calls onLoginSuccess through an effect. A locally found error is shown instead of the server
 * one, and any edit or mode switch clears both.
 */
package com.jalvalix.chat.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jalvalix.chat.data.repository.ChatRepository
import com.jalvalix.chat.network.NetworkModule
import com.jalvalix.chat.ui.viewmodel.AuthState
import com.jalvalix.chat.ui.viewmodel.AuthViewModel
import com.jalvalix.chat.ui.viewmodel.AuthViewModelFactory

/**
 * Přihlášení a registrace. Sdílí AuthViewModel s ChatApp (stejný ViewModelStore aktivity).
 */
@Composable
fun LoginScreen(onLoginSuccess: () -> Unit) {
    val context = LocalContext.current
    // The repository and factory are built again on every composition, but the factory only
    // creates a view model when the store holds none yet.
    val authViewModel: AuthViewModel = viewModel(
        factory = AuthViewModelFactory(ChatRepository(NetworkModule.provideChatApiService(), context), context)
    )
    val authState by authViewModel.authState.collectAsState()
    var isRegister by remember { mutableStateOf(false) }
    var username by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Starts checked and is only passed to login; registration ignores it.
    var rememberMe by remember { mutableStateOf(true) }
    // Chyba kontrolovaná lokálně (prázdné pole), bez volání serveru
    var localError by remember { mutableStateOf<String?>(null) }
    // This is derived on every recomposition, so the inputs are enabled again as soon as the view
    // model leaves Loading.
    val loading = authState is AuthState.Loading
    val error = localError ?: (authState as? AuthState.Error)?.message

    // Restored session, login and register all end in Success
    LaunchedEffect(authState) {
        // The effect is keyed on authState, so it runs again for each new state. A Success that
        // already exists when the screen appears calls onLoginSuccess at once.
        if (authState is AuthState.Success) onLoginSuccess()
    }

    // Any edit hides the shown error
    fun edit(set: () -> Unit) {
        set(); localError = null; authViewModel.clearError()
    }

    Surface(Modifier.fillMaxSize()) {
        Box(Modifier.safeDrawingPadding(), contentAlignment = Alignment.Center) {
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(if (isRegister) "Registrace" else "Přihlášení", style = MaterialTheme.typography.headlineMedium)
                AuthField(username, "Uživatelské jméno", !loading) { edit { username = it } }
                // The email field exists only in register mode. Its value is kept across mode
                // switches but is only sent by register.
                if (isRegister) AuthField(email, "E-mail", !loading) { edit { email = it } }
                AuthField(password, "Heslo", !loading, isPassword = true) { edit { password = it } }
                if (!isRegister) Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(rememberMe, { rememberMe = it }, enabled = !loading)
                    Text("Zapamatovat si mě")
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
                Button(
                    onClick = {
                        when {
                            // Blank means empty or whitespace only, and email is only checked when
                            // registering. Values are sent untrimmed, so " bob" reaches the view
                            // model with its leading space.
                            username.isBlank() || password.isBlank() || (isRegister && email.isBlank()) ->
                                localError = "Vyplňte všechna pole"
                            isRegister -> authViewModel.register(username, email, password)
                            else -> authViewModel.login(username, password, rememberMe)
                        }
                    },
                    enabled = !loading,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // While Loading, the spinner replaces the label, and the disabled button
                    // blocks a second submission.
                    if (loading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    else Text(if (isRegister) "Registrovat" else "Přihlásit se")
                }
                // Switching mode also goes through edit, so errors from the other mode disappear,
                // while the typed username and password stay.
                TextButton(onClick = { edit { isRegister = !isRegister } }, enabled = !loading) {
                    Text(if (isRegister) "Máte účet? Přihlaste se" else "Nemáte účet? Zaregistrujte se")
                }
            }
        }
    }
}

/**
 * Text field shared by the form: single line, full width, and masked when isPassword is true.
 */
@Composable
private fun AuthField(value: String, label: String, enabled: Boolean, isPassword: Boolean = false, onValueChange: (String) -> Unit) =
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth(), enabled = enabled, label = { Text(label) }, singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None
    )
