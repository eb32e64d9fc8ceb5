/*
 * Wraps content in a Material 3 theme built from a dark scheme of the Color.kt palette plus the
 * typography value; shapes are not passed, so MaterialTheme's default shapes apply rather than
 * AppCorners.
 */
package com.example.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not set here, such as tertiary and the surface containers, keep darkColorScheme's
 * defaults; outline reuses the surfaceVariant color, so outlines drawn on surfaceVariant areas do
 * not show.
 */
private val LcPlayerColorScheme : androidx.compose.material3.ColorScheme =
    androidx.compose.material3.darkColorScheme(
        primary             = TvPrimaryBlue,        // Bright blue buttons
        onPrimary           = Color.White,          // Text on buttons
        primaryContainer    = TvSurfaceVariant,
        onPrimaryContainer  = TvSecondaryBlue,
        secondary           = TvSecondaryBlue,
        onSecondary         = Color.Black,
        background          = TvBackground,          // App background
        onBackground        = TvTextPrimary,         // Primary text
        surface             = TvSurface,             // Surface cards
        onSurface           = TvTextPrimary,
        surfaceVariant      = TvSurfaceVariant,
        onSurfaceVariant    = TvTextSecondary,       // Secondary text
        error               = StatusErrorBorder,     // Red errors
        onError             = Color.White,
        outline             = TvSurfaceVariant
    )

@Composable
fun LcPlayerTheme(content: @Composable () -> Unit) {
    androidx.compose.material3.MaterialTheme(
        colorScheme = LcPlayerColorScheme,
        typography = typography,
        content = content
    )
}
