package com.example.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Makes an element focusable and clickable for both touch and D-pad (clickable is focusable and
 * fires onClick on the center/enter keys). While focused it draws a [focusedBorderWidth] border in
 * [focusedBorderColor] following [shape] and scales what follows in the chain by [focusedScale].
 * The border sits before the scale layer, so it stays inside the caller's clip.
 */
fun Modifier.tvFocusable(
    shape: Shape,
    focusedBorderColor: Color,
    focusedScale: Float = 1.05f,
    focusedBorderWidth: Dp = 2.dp,
    onClick: () -> Unit
): Modifier = composed {
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    val scale by animateFloatAsState(if (isFocused) focusedScale else 1f, label = "tvFocusScale")
    // A 0.dp border would still draw a hairline, so the unfocused state adds no border at all.
    this
        .then(if (isFocused) Modifier.border(focusedBorderWidth, focusedBorderColor, shape) else Modifier)
        .graphicsLayer {
            scaleX = scale
            scaleY = scale
        }
        .clickable(
            interactionSource = interactionSource,
            indication = LocalIndication.current,
            onClick = onClick
        )
}
