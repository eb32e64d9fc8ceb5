/*
 * Spacing scale for padding and gaps: 2, 4, 8, 12, 16, 24, 32, 48dp, so neighbouring steps differ
 * by 2 to 16dp.
 */
package com.example.ui.theme

import androidx.compose.ui.unit.dp

object AppSpacing {
    val xxs : androidx.compose.ui.unit.Dp = 2.dp
    val xs : androidx.compose.ui.unit.Dp = 4.dp
    val sm : androidx.compose.ui.unit.Dp = 8.dp
    val md : androidx.compose.ui.unit.Dp = 12.dp
    val lg : androidx.compose.ui.unit.Dp = 16.dp
    val xl : androidx.compose.ui.unit.Dp = 24.dp
    val xxl : androidx.compose.ui.unit.Dp = 32.dp
    val xxxl : androidx.compose.ui.unit.Dp = 48.dp
}
