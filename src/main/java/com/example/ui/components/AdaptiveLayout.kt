/*
 * Provides two width-responsive Compose layouts: a lazy vertical grid whose column count follows
 * the available width, and a two-pane container that places its panes in a row or a column
 * depending on a width threshold. Both fill the maximum size allowed by the caller's modifier, and
 * their spacing defaults come from AppSpacing. Neither keeps state, so the layout is chosen again
 * from the incoming constraints whenever they change.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AppSpacing

/**
 * Grid that adapts the number of columns to the available width.
 */
@Composable
fun AdaptiveContentGrid(
    modifier: Modifier = Modifier,
    minCardWidth: Dp = 140.dp,
    contentPadding: PaddingValues = PaddingValues(AppSpacing.lg),
    horizontalSpacing: Dp = AppSpacing.md,
    verticalSpacing: Dp = AppSpacing.md,
    content: LazyGridScope.() -> Unit
) {
    // GridCells.Adaptive fits as many columns as it can, each at least minCardWidth wide, and
    // shares leftover width among them; for example, 400dp of usable width with a 140dp minimum
    // gives 2 columns of about 200dp each, ignoring padding and spacing.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = minCardWidth),
        modifier = modifier.fillMaxSize(),
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(verticalSpacing),
        horizontalArrangement = Arrangement.spacedBy(horizontalSpacing),
        content = content
    )
}

/**
 * List-detail pattern: when the available width reaches [breakpointWidth], shows [primaryPane]
 * and [secondaryPane] side by side, otherwise stacks them in a single column.
 */
@Composable
fun AdaptiveTwoPane(
    primaryPane: @Composable () -> Unit,
    secondaryPane: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    breakpointWidth: Dp = 600.dp,
    spacing: Dp = AppSpacing.lg
) {
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // maxWidth is the constraint after the caller's modifier, and the check is inclusive, so
        // exactly 600dp already shows the panes side by side.
        if (maxWidth >= breakpointWidth) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(spacing),
                verticalAlignment = Alignment.Top
            ) {
                // The 1 : 1.5 weights split the width left after spacing 2 : 3, so 816dp with 16dp
                // spacing gives 320dp and 480dp.
                Box(modifier = Modifier.weight(1f)) { primaryPane() }
                Box(modifier = Modifier.weight(1.5f)) { secondaryPane() }
            }
        } else {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(spacing)
            ) {
                // Equal weights give each stacked pane half of the height that remains after
                // spacing, instead of letting each pane size to its content.
                Box(modifier = Modifier.fillMaxWidth().weight(1f)) { primaryPane() }
                Box(modifier = Modifier.fillMaxWidth().weight(1f)) { secondaryPane() }
            }
        }
    }
}
