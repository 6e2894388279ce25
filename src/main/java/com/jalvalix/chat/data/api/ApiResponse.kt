/*
 * Generic reply envelope; hasMore is read from the JSON key has_more and may be absent.
 */
package com.jalvalix.chat.data.api

import com.google.gson.annotations.SerializedName

data class ApiResponse<T>(
    val success: Boolean,
    val message: String,
    val data: T? = null,
    @SerializedName("has_more")
    val hasMore: Boolean? = null
)
