/*
 * Shared rounded-corner shapes, one radius per named size step, so composables pick a step instead
 * of repeating dp literals.
 */
package com.example.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object AppCorners {
    val xs : RoundedCornerShape = RoundedCornerShape(4.dp)
    val sm : RoundedCornerShape = RoundedCornerShape(8.dp)
    val md : RoundedCornerShape = RoundedCornerShape(12.dp)
    val lg : RoundedCornerShape = RoundedCornerShape(16.dp)
    val xl : RoundedCornerShape = RoundedCornerShape(24.dp)
    /**
     * A fixed 50dp radius, not a percentage, so ends are half-circles only on components up to
     * 100dp tall.
     */
    val pill : RoundedCornerShape = RoundedCornerShape(50.dp)
}
