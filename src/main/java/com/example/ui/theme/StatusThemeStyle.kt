/*
 * Holds the three colors one status is drawn with: fill, border and text.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

data class StatusThemeStyle(
    val backgroundColor: Color,
    val borderColor: Color,
    val textColor: Color
)
