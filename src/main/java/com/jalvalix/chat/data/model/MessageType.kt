/*
 * Gson maps each constant to and from its lowercase wire name.
 */
package com.jalvalix.chat.data.model

import com.google.gson.annotations.SerializedName

enum class MessageType {
    @SerializedName("text") TEXT,
    @SerializedName("image") IMAGE,
    @SerializedName("audio") AUDIO
}
