package com.jalvalix.chat.data.model

import com.google.gson.annotations.SerializedName

/**
 * A user as the server sends it. avatarUrl holds an avatar uploaded in this session; profileImage
 * is the one the server knew at sign-in.
 */
data class User(
    val id: Int,
    val username: String,
    val email: String,
    val role: UserRole,
    @SerializedName("profile_image") val profileImage: String?,
    @SerializedName("is_online") val isOnline: Boolean,
    @SerializedName("last_active") val lastActive: String?,
    @SerializedName("last_login") val lastLogin: String?,
    @SerializedName("unique_code") val uniqueCode: String,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    @SerializedName("appear_offline") val appearOffline: Boolean = false
)
