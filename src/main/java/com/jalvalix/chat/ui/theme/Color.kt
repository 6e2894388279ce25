/*
 * Holds the fixed, fully opaque colour constants (0xAARRGGBB with alpha FF) from which the theme
 * builds its light and dark colour schemes. Each brand hue comes in three values: a saturated
 * base, a pale tint and a deep shade. Separate neutral sets serve the light and dark surfaces.
 */
package com.jalvalix.chat.ui.theme

import androidx.compose.ui.graphics.Color

// ── Brand palette ──────────────────────────────────────────────
val BrandIndigo      = Color(0xFF3E5AE8)
val BrandIndigoLight = Color(0xFFDEE3FF)
val BrandIndigoDark  = Color(0xFF0F1E6B)

val BrandTeal        = Color(0xFF00A99A)
val BrandTealLight   = Color(0xFFC8F5EE)
val BrandTealDark    = Color(0xFF00382F)

val BrandAmber       = Color(0xFFB8842A)
val BrandAmberLight  = Color(0xFFFFE3B3)
val BrandAmberDark   = Color(0xFF402D00)

// ── Neutral surfaces ───────────────────────────────────────────
val SurfaceLight     = Color(0xFFFFFBFF)
val BackgroundLight  = Color(0xFFF6F6FC)
val OnSurfaceLight   = Color(0xFF1B1B21)
val SurfaceVariantLight = Color(0xFFE3E1EC)
val OnSurfaceVariantLight = Color(0xFF46464F)
val OutlineLight     = Color(0xFF767680)

val SurfaceDark      = Color(0xFF131318)
val BackgroundDark   = Color(0xFF0F0F14)
val OnSurfaceDark    = Color(0xFFE4E1E9)
/**
 * This dark-mode surface variant has the same value as OnSurfaceVariantLight.
 */
val SurfaceVariantDark = Color(0xFF46464F)
val OnSurfaceVariantDark = Color(0xFFC7C5D0)
val OutlineDark      = Color(0xFF908F9A)

// ── Semantic ───────────────────────────────────────────────────
val BrandError       = Color(0xFFBA1A1A)
val BrandErrorLight  = Color(0xFFFFDAD6)
val BrandErrorDark   = Color(0xFF93000A)
