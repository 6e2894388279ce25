package com.jalvalix.chat.utils

import android.content.Context
import android.content.Intent

object ShareHelper {
    /** Shares the user's contact code as plain text through the system share sheet. */
    fun shareUserCode(context: Context, code: String, username: String) {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Přidej si mě v chatu ($username): můj kód je $code")
        context.startActivity(
            Intent.createChooser(send, "Sdílet můj kód").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
