/*
 * Named shadow elevations that double from 4dp to 16dp, with none at zero for flat surfaces.
 */
package com.example.ui.theme

import androidx.compose.ui.unit.dp

object AppElevation {
    val none : androidx.compose.ui.unit.Dp = 0.dp
    val low : androidx.compose.ui.unit.Dp = 4.dp
    val medium : androidx.compose.ui.unit.Dp = 8.dp
    val high : androidx.compose.ui.unit.Dp = 16.dp
}
