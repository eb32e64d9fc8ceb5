/*
 * Builds the live-TV tab and the browsing pieces that the other tabs share. These are a layout
 * that places category chips beside or above the content, chips with per-category parental locks,
 * channel rows with short EPG lines, a favourite toggle and a PIN dialog. LiveSection feeds
 * CategoryChips and the channel list from ContentCategoriesState, and every action goes back
 * through the ActivationViewModel carried in CategoryBrowseContext. A click on a locked chip, or
 * on a lock that needs the PIN, is parked in pendingAction, and ParentalPinDialog runs it only
 * after unlockParental accepts the PIN. Each ChannelRow asks the view model for its short EPG when
 * it is composed without one.
 */
package com.example.ui.categories

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.R
import com.example.domain.model.CategoryType
import com.example.domain.model.EpgProgram
import com.example.domain.model.LiveStreamChannel
import com.example.domain.model.ShortEpgState
import com.example.domain.model.VIRTUAL_FAVORITES_CATEGORY_ID
import com.example.domain.model.XtreamCategory
import com.example.ui.activation.ActivationViewModel
import com.example.ui.activation.ContentCategoriesState
import com.example.ui.components.AppCategoryChip
import com.example.ui.components.tvFocusable
import com.example.ui.theme.AppCorners
import com.example.ui.theme.AppSpacing
import com.example.ui.theme.TvAccentRed
import com.example.ui.theme.TvCardBackground
import com.example.ui.theme.TvFocusBorder
import com.example.ui.theme.TvSecondaryBlue
import com.example.ui.theme.TvSurface
import com.example.ui.theme.TvTextMuted
import com.example.ui.theme.TvTextSecondary
import com.example.util.AppTimeFormatter

/** What every browsing tab needs besides its own state; a change of any field recomposes the tabs. */
internal data class CategoryBrowseContext(
    val viewModel: ActivationViewModel,
    val listId: String,
    val manualProtections: Set<String>,
    val isParentalUnlocked: Boolean,
    val parentalEnabled: Boolean,
    val is12Hour: Boolean,
    val vertical: Boolean
)

/** Categories beside (TV) or above (phone) the items of the selected category. */
@Composable
internal fun BrowseLayout(
    vertical: Boolean,
    categories: @Composable (Modifier) -> Unit,
    content: @Composable () -> Unit
) {
    /**
     * A vertical layout puts a fixed 260dp category column on the left; otherwise a full-width
     * category strip sits on top. In both cases the content Box takes all remaining space through
     * weight(1f).
     */
    if (vertical) {
        Row(Modifier.fillMaxSize()) {
            // The categories slot receives its size modifier from here, so CategoryChips applies
            // it to its own lazy list or status text rather than choosing a size itself.
            categories(Modifier.width(260.dp).fillMaxHeight())
            Box(Modifier.weight(1f).fillMaxHeight()) { content() }
        }
    } else {
        Column(Modifier.fillMaxSize()) {
            categories(Modifier.fillMaxWidth())
            Box(Modifier.weight(1f).fillMaxWidth()) { content() }
        }
    }
}

/**
 * Category chips with a lock button each. A protected category asks for the PIN before it opens;
 * removing a manual protection while locked asks for it too.
 */
@Composable
internal fun CategoryChips(
    browse: CategoryBrowseContext,
    type: CategoryType,
    categories: List<XtreamCategory>,
    isLoading: Boolean,
    error: String?,
    selectedId: String?,
    onSelect: (XtreamCategory) -> Unit,
    modifier: Modifier = Modifier
) {
    // With no categories, a single message replaces the list. It shows the loading text while
    // isLoading and otherwise the error, which becomes an empty Text when error is null. Returning
    // here means neither chips nor a PIN dialog are composed in this state.
    if (categories.isEmpty()) {
        val text = when {
            isLoading -> stringResource(R.string.msg_loading_categories)
            else -> error.orEmpty()
        }
        Text(text, color = TvTextSecondary, fontSize = 13.sp, modifier = modifier.padding(AppSpacing.lg))
        return
    }
    // Holds the one action waiting for a PIN; while it is non-null the PIN dialog is shown. A
    // second PIN-guarded click before the dialog closes replaces the waiting action, and
    // dismissing the dialog drops it.
    var pendingAction by remember { mutableStateOf<(() -> Unit)?>(null) }
    // Shared chip renderer for both orientations; the caller passes the width (200dp in the
    // column, none in the row). locked comes from the view model's protection check, while
    // isManual only tests whether the key listId_CATEGORY_TYPE_categoryId is in manualProtections,
    // e.g. "abc_CATEGORY_LIVE_12" for list abc and live category 12. The two can differ: the chip
    // text and click follow locked, the lock icon follows isManual.
    val chip: @Composable (XtreamCategory, Modifier) -> Unit = { category, chipModifier ->
        val locked = browse.viewModel.isCategoryProtected(type, category)
        val isManual = "${browse.listId}_CATEGORY_${type.name}_${category.categoryId}" in browse.manualProtections
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A locked category is drawn from a copy whose name gets a padlock prefix, so the list
            // item itself is unchanged. Its click parks onSelect in pendingAction instead of
            // selecting at once; an unlocked chip selects directly.
            AppCategoryChip(
                category = if (locked) category.copy(categoryName = "🔒 ${category.categoryName}") else category,
                isSelected = category.categoryId == selectedId,
                onClick = { if (locked) pendingAction = { onSelect(category) } else onSelect(category) },
                modifier = chipModifier.testTag("category_${category.categoryId}")
            )
            // The virtual favourites category gets no lock button, so it cannot be manually
            // protected from this row.
            if (category.categoryId != VIRTUAL_FAVORITES_CATEGORY_ID) {
                // The toggle passes !isManual, so a click adds a manual protection when there is
                // none and removes it otherwise. Adding never asks for the PIN; removal asks only
                // while the category is also locked, and otherwise runs at once.
                IconButton(
                    onClick = {
                        val toggle = { browse.viewModel.toggleCategoryProtection(type, category.categoryId, !isManual) }
                        if (isManual && locked) pendingAction = toggle else toggle()
                    },
                    modifier = Modifier.size(32.dp).testTag("lock_${category.categoryId}")
                ) {
                    // The icon follows only the manual protection: a red closed lock when manually
                    // protected, a muted open lock otherwise, even if the category is locked for
                    // another reason.
                    Icon(
                        imageVector = if (isManual) Icons.Filled.Lock else Icons.Filled.LockOpen,
                        contentDescription = null,
                        tint = if (isManual) TvAccentRed else TvTextMuted,
                        modifier = Modifier.size(16.dp)
                    )
                }
            }
        }
    }
    // Both lists key items by categoryId, so category ids must be unique within one list.
    if (browse.vertical) {
        LazyColumn(
            modifier = modifier,
            contentPadding = PaddingValues(AppSpacing.md),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)
        ) {
            items(categories, key = { it.categoryId }) { chip(it, Modifier.width(200.dp)) }
        }
    } else {
        LazyRow(
            modifier = modifier,
            contentPadding = PaddingValues(horizontal = AppSpacing.lg, vertical = AppSpacing.sm),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs)
        ) {
            items(categories, key = { it.categoryId }) { chip(it, Modifier) }
        }
    }
    // The callback tells ParentalPinDialog whether the PIN was right. On success it runs the
    // parked action and returns true, so the dialog calls onDismiss, which clears pendingAction. A
    // wrong PIN returns false and keeps the action waiting for another try.
    pendingAction?.let { action ->
        ParentalPinDialog(
            onDismiss = { pendingAction = null },
            onPinEntered = { pin ->
                if (browse.viewModel.unlockParental(pin)) {
                    action()
                    true
                } else false
            }
        )
    }
}

/**
 * Live tab: chips from the live category tree, with selectLiveCategory as the selection handler,
 * and the channels of the selected category with their EPG and favourite state.
 */
@Composable
internal fun LiveSection(browse: CategoryBrowseContext, content: ContentCategoriesState) {
    val viewModel = browse.viewModel
    BrowseLayout(
        vertical = browse.vertical,
        categories = { m ->
            CategoryChips(
                browse, CategoryType.LIVE, content.liveCategoryTree, content.isLiveLoading, content.liveError,
                content.selectedLiveCategoryId, viewModel::selectLiveCategory, m
            )
        }
    ) {
        // A null liveStreamsState means no category's streams are in the state yet, so the content
        // area is left empty.
        val streams = content.liveStreamsState
        when {
            streams == null -> Unit
            streams.isLoading -> StatusMessage(stringResource(R.string.msg_loading_channels), loading = true)
            else -> {
                // Channels the view model reports as protected are dropped before display. If
                // every channel is protected, or there are none, the empty message shows, using
                // the stream error when one is set.
                val channels = streams.channels.filter { !viewModel.isChannelProtected(it) }
                if (channels.isEmpty()) {
                    StatusMessage(streams.errorMessage ?: stringResource(R.string.msg_no_channels_found))
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(AppSpacing.lg),
                        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)
                    ) {
                        // Favourites are stored with a type prefix, so channel 42 is a favourite
                        // when "LIVE_42" is in favoriteIds. The EPG state is looked up by streamId
                        // and stays null until it has been loaded.
                        items(channels, key = { it.streamId }) { ch ->
                            ChannelRow(browse, ch, content.shortEpgStates[ch.streamId], "LIVE_${ch.streamId}" in content.favoriteIds)
                        }
                    }
                }
            }
        }
    }
}

/** One channel with its current and next programme; a click plays it. */
@Composable
internal fun ChannelRow(
    browse: CategoryBrowseContext,
    channel: LiveStreamChannel,
    epg: ShortEpgState?,
    isFavorite: Boolean
) {
    val viewModel = browse.viewModel
    // Loaded once per channel as it scrolls into view.
    LaunchedEffect(channel.streamId) {
        // epg is read once when the effect launches. Because the effect is keyed on streamId only,
        // it does not run again when the EPG arrives. A row that is composed again with EPG
        // already present makes no request.
        if (epg == null) viewModel.loadShortEpg(channel)
    }
    // The whole row is the focus and click target. clip comes before background so the card colour
    // follows the rounded shape, and padding comes last so it lies inside the focusable area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("channel_${channel.streamId}")
            .clip(AppCorners.md)
            .background(TvCardBackground)
            .tvFocusable(
                shape = AppCorners.md,
                focusedBorderColor = TvFocusBorder,
                focusedScale = 1.02f,
                onClick = { viewModel.playLiveChannel(channel) }
            )
            .padding(AppSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.md)
    ) {
        // Fixed 56x42dp logo box. A non-null, non-blank stream icon is fitted inside without
        // cropping; otherwise a generic live-TV icon is drawn on the box fill.
        Box(
            modifier = Modifier.size(56.dp, 42.dp).clip(AppCorners.sm).background(Color(0xFF101826)),
            contentAlignment = Alignment.Center
        ) {
            if (!channel.streamIcon.isNullOrBlank()) {
                AsyncImage(
                    model = channel.streamIcon,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            } else {
                Icon(Icons.Filled.LiveTv, contentDescription = null, tint = TvTextSecondary)
            }
        }
        Column(Modifier.weight(1f)) {
            // A channel number, when present, prefixes the name, e.g. "7 • News"; a null num shows
            // the name alone.
            Text(
                text = channel.num?.let { "$it • ${channel.name}" } ?: channel.name,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The current programme is drawn in the accent blue and the next one below in the
            // secondary colour. Either line is left out while epg or that programme is null.
            epg?.currentProgram?.let {
                Text(programLine(it, browse.is12Hour), color = TvSecondaryBlue, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            epg?.nextProgram?.let {
                Text(programLine(it, browse.is12Hour), color = TvTextSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Toggles the favourite under CategoryType.LIVE with the channel's streamId.
        FavoriteIconButton(isFavorite, Modifier.testTag("favorite_${channel.streamId}")) {
            viewModel.toggleFavorite(CategoryType.LIVE, channel.streamId)
        }
    }
}

/** "20:00 - 21:00  Title" in the stored time format. */
private fun programLine(program: EpgProgram, is12Hour: Boolean): String {
    // First asks AppTimeFormatter for a range from the formatted start and end times in the chosen
    // 12- or 24-hour style. When that comes back blank, it falls back to the programme's own
    // getTimeRangeFormatted.
    val range = AppTimeFormatter.formatEpgTimeRange(program.startTimeFormatted, program.endTimeFormatted, is12Hour)
        .ifBlank { program.getTimeRangeFormatted() }
    // If both attempts are blank, only the title is returned; otherwise the range and title are
    // joined by two spaces.
    return if (range.isBlank()) program.title else "$range  ${program.title}"
}

/**
 * Icon-only favourite toggle: a filled red heart when favourite, an outline in the secondary
 * colour otherwise. The content description follows the same state.
 */
@Composable
internal fun FavoriteIconButton(isFavorite: Boolean, modifier: Modifier = Modifier, onToggle: () -> Unit) {
    IconButton(onClick = onToggle, modifier = modifier) {
        Icon(
            imageVector = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
            contentDescription = stringResource(if (isFavorite) R.string.btn_favorited else R.string.btn_favorite),
            tint = if (isFavorite) TvAccentRed else TvTextSecondary
        )
    }
}

/**
 * Asks for the parental PIN. onPinEntered answers whether it was right: the dialog closes on a right
 * PIN and shows msg_pin_incorrect on a wrong one.
 */
@Composable
internal fun ParentalPinDialog(onDismiss: () -> Unit, onPinEntered: (String) -> Boolean) {
    // The PIN text and wrong flag are remembered per dialog composition, so a dialog opened after
    // a close starts empty.
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    // Tapping outside, pressing back and Cancel all call onDismiss without checking the PIN. Only
    // Confirm calls onPinEntered: true closes the dialog, false sets wrong and keeps the typed
    // PIN.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.msg_enter_parental_pin)) },
        text = {
            Column {
                // Input keeps only digits, so "12a4" becomes "124". Any edit clears the wrong
                // flag, which hides the error as soon as the user retypes.
                OutlinedTextField(
                    value = pin,
                    onValueChange = { value ->
                        pin = value.filter { it.isDigit() }
                        wrong = false
                    },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.testTag("pin_field")
                )
                if (wrong) {
                    Text(stringResource(R.string.msg_pin_incorrect), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { if (onPinEntered(pin)) onDismiss() else wrong = true },
                modifier = Modifier.testTag("pin_confirm")
            ) { Text(stringResource(R.string.settings_btn_confirm)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.settings_btn_cancel)) }
        },
        containerColor = TvSurface
    )
}
