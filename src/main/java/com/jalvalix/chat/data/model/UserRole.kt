package com.jalvalix.chat.data.model

import com.google.gson.annotations.SerializedName

/** value is the text the server stores and receives for the role. */
enum class UserRole(val value: String) {
    @SerializedName("admin") ADMIN("admin"),
    @SerializedName("user") USER("user")
}
