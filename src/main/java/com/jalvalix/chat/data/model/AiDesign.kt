/*
 * Describes one design entry read by Gson, mapping snake_case JSON keys like trigger_word and
 * image_count onto Kotlin properties.
 */
package com.jalvalix.chat.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only description and keywords are declared nullable.
 */
data class AiDesign(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("trigger_word") val triggerWord: String,
    @SerializedName("description") val description: String?,
    @SerializedName("keywords") val keywords: String?,
    @SerializedName("status") val status: String,
    @SerializedName("image_count") val imageCount: Int
)
