package com.jalvalix.chat

import android.app.Application
import androidx.work.Configuration

/** Starts WorkManager on first use (no androidx.startup provider is merged into the manifest). */
class ChatApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
