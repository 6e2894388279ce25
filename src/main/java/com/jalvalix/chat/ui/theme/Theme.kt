/*
 * Builds two Material 3 colour schemes from the palette constants and supplies one of them to the
 * content at composition time. ChatTheme wraps its content in MaterialTheme, so composables inside
 * read these colours through MaterialTheme.colorScheme. Both schemes are top-level values, created
 * once and then only referenced, so switching modes just swaps which one is passed in.
 */
package com.jalvalix.chat.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Light mode uses the saturated base hues for the main roles, with white content on them, and uses
 * the pale tints as containers with the deep shades as their content colour. Roles not named here
 * keep the library's light defaults.
 */
private val LightColorScheme = lightColorScheme(
    primary              = BrandIndigo,
    onPrimary            = Color.White,
    primaryContainer     = BrandIndigoLight,
    onPrimaryContainer   = BrandIndigoDark,

    secondary            = BrandTeal,
    onSecondary          = Color.White,
    secondaryContainer   = BrandTealLight,
    onSecondaryContainer = BrandTealDark,

    tertiary             = BrandAmber,
    onTertiary           = Color.White,
    tertiaryContainer    = BrandAmberLight,
    onTertiaryContainer  = BrandAmberDark,

    background           = BackgroundLight,
    onBackground         = OnSurfaceLight,
    surface              = SurfaceLight,
    onSurface            = OnSurfaceLight,
    surfaceVariant       = SurfaceVariantLight,
    onSurfaceVariant     = OnSurfaceVariantLight,

    error                = BrandError,
    onError              = Color.White,
    errorContainer       = BrandErrorLight,
    onErrorContainer     = BrandErrorDark,

    outline              = OutlineLight,
)

/**
 * Dark mode inverts the light pairing. The pale tints become the main roles, with deep-shade
 * content on them. The saturated base hues serve as containers, with the pale tints as their
 * content colour.
 */
private val DarkColorScheme = darkColorScheme(
    primary              = BrandIndigoLight,
    onPrimary            = BrandIndigoDark,
    primaryContainer     = BrandIndigo,
    onPrimaryContainer   = BrandIndigoLight,

    secondary            = BrandTealLight,
    onSecondary          = BrandTealDark,
    secondaryContainer   = BrandTeal,
    onSecondaryContainer = BrandTealLight,

    tertiary             = BrandAmberLight,
    onTertiary           = BrandAmberDark,
    tertiaryContainer    = BrandAmber,
    onTertiaryContainer  = BrandAmberLight,

    background           = BackgroundDark,
    onBackground         = OnSurfaceDark,
    surface              = SurfaceDark,
    onSurface            = OnSurfaceDark,
    surfaceVariant       = SurfaceVariantDark,
    onSurfaceVariant     = OnSurfaceVariantDark,

    error                = BrandErrorLight,
    onError              = BrandErrorDark,
    errorContainer       = BrandError,
    onErrorContainer     = BrandErrorLight,

    outline              = OutlineDark,
)

/**
 * When the caller passes nothing, darkTheme follows the device's system setting;
 * ChatTheme(darkTheme = true) { ... } forces the dark scheme.
 */
@Composable
fun ChatTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Only the colour scheme depends on darkTheme; the same typography applies in both modes.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        typography  = typography,
        content     = content
    )
}
