/*
 * Palette as top-level ARGB constants: dark navy backgrounds, blue accents and focus colors, three
 * text shades, and fill, border and text colors for five statuses, which Theme.kt and
 * AppStatusStyles build on.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Backgrounds
val TvBackground = Color(0xFF060A12)
val TvSurface = Color(0xFF141F36)
val TvSurfaceVariant = Color(0xFF1B2A45)
val TvSurfaceElevated = Color(0xFF1B2842)
val TvCardBackground = Color(0xFF0E1626)
val TvSidebarBackground = Color(0xFF0A111F)

// Accent Colors
val TvPrimaryBlue = Color(0xFF0084FF)
val TvSecondaryBlue = Color(0xFF00C6FF)
val TvFocusBorder = Color(0xFF00D2FF)
/**
 * Alpha 0x66 is 102 of 255, about 40% opacity, so this color tints whatever lies under it.
 */
val TvFocusGlow = Color(0x6600C6FF)
val TvAccentRed = Color(0xFFFF3D71)

// Typography
val TvTextPrimary = Color(0xFFF8FAFC)
val TvTextSecondary = Color(0xFF94A3B8)
val TvTextMuted = Color(0xFF64748B)

// Status — Waiting
val StatusWaitingBg = Color(0x26FFB300)
val StatusWaitingBorder = Color(0xFFFFB300)
val StatusWaitingText = Color(0xFFFFC107)

// Status — Active
val StatusActiveBg = Color(0x2600E676)
val StatusActiveBorder = Color(0xFF00E676)
val StatusActiveText = Color(0xFF00E676)

// Status — Blocked
val StatusBlockedBg = Color(0x26FF3D71)
val StatusBlockedBorder = Color(0xFFFF3D71)
val StatusBlockedText = Color(0xFFFF5376)

// Status — Expired
val StatusExpiredBg = Color(0x26FF7043)
val StatusExpiredBorder = Color(0xFFFF7043)
val StatusExpiredText = Color(0xFFFF8A65)

// Status — Error
val StatusErrorBg = Color(0x26FF5252)
val StatusErrorBorder = Color(0xFFFF5252)
val StatusErrorText = Color(0xFFFF6E6E)
