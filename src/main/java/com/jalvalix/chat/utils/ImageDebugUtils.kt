/*
 * Writes diagnostic checks for image URLs and Coil load states to Logcat under one tag, and
 * changes nothing the caller uses. logImageUrl inspects the shape of a URL. onImageStateChange
 * maps each painter state to a log level, with errors logged at error level.
 */
package com.jalvalix.chat.utils

import android.util.Log
import coil.compose.AsyncImagePainter

/**
 * Utility pro debugging obrázků - zobrazuje URL v logu
 */
object ImageDebugUtils {
    private const val TAG = "ImageDebug"
    
    /**
     * Checks run in order: the absolute prefix first, then the path. The prefix test is
     * startsWith("http"), so both http and https pass. A null or empty URL logs one warning and
     * returns before the expected-format line.
     */
    fun logImageUrl(url: String?) {
        Log.d(TAG, "Attempting to load image URL: $url")
        if (url != null && url.isNotEmpty()) {
            // Zkontroluj jestli je URL absolutní (musí začínat http)
            if (!url.startsWith("http")) {
                Log.w(TAG, "❌ Image URL doesn't start with http: $url")
                Log.w(TAG, "❌ This will cause Coil to fail - URL must be absolute!")
            } else {
                Log.d(TAG, "✅ Image URL is absolute: $url")
            }
            
            // Zkontroluj jestli obsahuje správnou cestu
            if (url.contains("/chatmist/uploads/")) {
                Log.d(TAG, "✅ URL contains correct chatmist path")
            } else if (url.startsWith("chatmist/")) {
                Log.w(TAG, "⚠️ URL starts with chatmist/ but missing protocol - this should be fixed in backend")
            } else {
                Log.w(TAG, "⚠️ URL doesn't contain expected chatmist path: $url")
            }
        } else {
            Log.w(TAG, "Image URL is null or empty")
            return
        }
        
        // Zaloguj očekávaný formát URL
        Log.d(TAG, "Expected format: https://chat.example/chatmist/uploads/files/filename.jpg")
    }
    
    fun onImageStateChange(state: AsyncImagePainter.State, url: String?) {
        when (state) {
            is AsyncImagePainter.State.Loading -> {
                Log.d(TAG, "Loading image: $url")
            }
            is AsyncImagePainter.State.Success -> {
                Log.d(TAG, "Successfully loaded image: $url")
            }
            is AsyncImagePainter.State.Error -> {
                // The throwable is logged twice, first with its stack trace and then as its
                // message alone, which may print "null".
                Log.e(TAG, "Failed to load image: $url", state.result.throwable)
                Log.e(TAG, "Error details: ${state.result.throwable.message}")
            }
            is AsyncImagePainter.State.Empty -> {
                Log.w(TAG, "Empty image state for: $url")
            }
        }
    }
}
