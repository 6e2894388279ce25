/*
 * Enumerates the six screens the app can show, from login to AI chat.
 */
package com.jalvalix.chat

enum class Screen {
    Login,
    UserList,
    Chat,
    Admin,
    AiEditor,
    AiChat
}
