/*
 * Carries a generation result with one image field and an images list.
 */
package com.jalvalix.chat.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so absent keys leave success false and the rest null.
 */
data class AiResponse(
    @SerializedName("success") val success: Boolean = false,

    @SerializedName("image") val image: String? = null,

    @SerializedName("images") val images: List<String>? = null,

    @SerializedName("seed") val seed: String? = null,

    @SerializedName("lora_used") val loraUsed: String? = null,

    @SerializedName("error") val error: String? = null
)
