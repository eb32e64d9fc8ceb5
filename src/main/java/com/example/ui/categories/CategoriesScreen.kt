/*
 * Shows the content browser for the chosen list. It reads the view model's UI state, live search
 * state and manual-protection cache, keeps the search text in saveable local state, and takes the
 * current tab from the view model. One shared body picks what to show in priority order: settings,
 * a loading message, search results once the trimmed query has two or more characters, then the
 * current tab's section. On TV that body sits in a Row beside a side navigation; on phones it sits
 * in a Column above a bottom bar. Opening a movie or series from search or Home calls the matching
 * view model opener and then switches to that item's tab.
 */
package com.example.ui.categories

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.R
import com.example.data.local.AppSettingsManager
import com.example.domain.model.CategoryType
import com.example.domain.model.LiveStreamChannel
import com.example.domain.model.SeriesItem
import com.example.domain.model.VodMovie
import com.example.ui.activation.ActivationViewModel
import com.example.ui.activation.HomeContinueItem
import com.example.ui.activation.HomeRecentItem
import com.example.ui.activation.isTvDevice
import com.example.ui.components.AdaptiveContentGrid
import com.example.ui.components.AppContentCard
import com.example.ui.components.tvFocusable
import com.example.ui.settings.SettingsScreen
import com.example.ui.theme.AppCorners
import com.example.ui.theme.AppSpacing
import com.example.ui.theme.TvBackground
import com.example.ui.theme.TvFocusBorder
import com.example.ui.theme.TvPrimaryBlue
import com.example.ui.theme.TvSidebarBackground
import com.example.ui.theme.TvTextSecondary

/**
 * Content screen of the chosen list: bottom navigation on phones, side navigation on TV, a search
 * field over the browsing tabs and the settings tab.
 */
@Composable
fun CategoriesScreen(viewModel: ActivationViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Chooses the whole layout below: side navigation and a vertical browse layout on TV, a bottom
    // bar otherwise.
    val isTv = isTvDevice(context)
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val liveSearch by viewModel.liveSearchState.collectAsStateWithLifecycle()
    // Collected so that protection changes recompose the browse context and re-run the protection
    // filter on live search results.
    val manualProtections by viewModel._manualProtectionsCache.collectAsStateWithLifecycle()
    // rememberSaveable keeps the typed query across configuration changes, while the tab survives
    // in the view model.
    var query by rememberSaveable { mutableStateOf("") }
    val content = uiState.contentCategoriesState
    // The tab is kept in the view model, so closing the player comes back to it.
    val section = content?.currentTab ?: AppMobileNavSection.HOME

    // Back leaves the content screen for My lists; open details register their own handler later,
    // which Compose gives precedence.
    BackHandler { viewModel.openMyLists() }

    // Every change, including a single character or a clear, is forwarded to the view model, even
    // though results only show from two trimmed characters.
    val onQueryChange: (String) -> Unit = { q ->
        query = q
        viewModel.search(q)
    }
    // Opening an item from search or home moves to its tab and clears the search, so the details show.
    val goTo: (AppMobileNavSection) -> Unit = { target ->
        if (query.isNotEmpty()) onQueryChange("")
        viewModel.selectContentTab(target)
    }
    // Rebuilt on each recomposition, so parental settings read from AppSettingsManager reflect
    // their current stored values; any time format other than "12H" leaves is12Hour false.
    val browse = CategoryBrowseContext(
        viewModel = viewModel,
        listId = content?.listId.orEmpty(),
        manualProtections = manualProtections,
        isParentalUnlocked = uiState.isParentalUnlocked,
        parentalEnabled = AppSettingsManager.isParentalControlEnabled(context),
        is12Hour = AppSettingsManager.getTimeFormat(context) == "12H",
        vertical = isTv
    )

    // Takes a modifier so each caller can pass its own weight(1f) and give the body all space left
    // beside or above the navigation.
    val body: @Composable (Modifier) -> Unit = { bodyModifier ->
        Column(bodyModifier.fillMaxSize().background(TvBackground)) {
            // Settings has no search field, so a query typed elsewhere stays in state but shows no
            // results while Settings is open.
            if (section != AppMobileNavSection.SETTINGS) {
                SearchField(query, onQueryChange)
            }
            Box(Modifier.fillMaxSize()) {
                // Branch order matters: Settings opens even before categories load, and a search
                // of two or more trimmed characters hides whichever browsing tab is selected. For
                // example, "a " trims to one character and the tab stays visible. Past the null
                // check, content is smart-cast to non-null for later branches.
                when {
                    section == AppMobileNavSection.SETTINGS -> SettingsScreen(viewModel)
                    content == null -> StatusMessage(stringResource(R.string.msg_loading_categories), loading = true)
                    query.trim().length >= 2 -> SearchResults(
                        browse = browse,
                        liveResults = liveSearch.results,
                        liveLoading = liveSearch.isLoading || content.isSearchLoading,
                        vodResults = content.vodSearchResults,
                        seriesResults = content.seriesSearchResults,
                        favoriteIds = content.favoriteIds,
                        shortEpg = content.shortEpgStates,
                        onOpenMovie = { viewModel.openVodDetails(it); goTo(AppMobileNavSection.VOD) },
                        onOpenSeries = { viewModel.openSeriesDetails(it); goTo(AppMobileNavSection.SERIES) }
                    )
                    section == AppMobileNavSection.HOME -> HomeSection(
                        viewModel = viewModel,
                        continueItems = uiState.homeContinueItems,
                        recentItems = uiState.homeRecentItems,
                        onOpenContinue = { item -> openContinueItem(viewModel, item, goTo) },
                        onOpenRecent = { item -> openRecentItem(viewModel, item, goTo) }
                    )
                    section == AppMobileNavSection.LIVE -> LiveSection(browse, content)
                    section == AppMobileNavSection.VOD -> VodSection(browse, content)
                    else -> SeriesSection(browse, content)
                }
            }
        }
    }

    if (isTv) {
        Row(modifier.fillMaxSize()) {
            // Refresh reloads the device's lists instead of switching tabs. Every other side-nav
            // entry is mapped to a section by name, so each one needs a section of the same name,
            // or valueOf throws.
            TvSideNav(
                selected = section,
                onSelect = { item ->
                    if (item == TvSideNavItem.REFRESH) viewModel.refreshDeviceLists()
                    else viewModel.selectContentTab(AppMobileNavSection.valueOf(item.name))
                }
            )
            body(Modifier.weight(1f))
        }
    } else {
        Column(modifier.fillMaxSize()) {
            body(Modifier.weight(1f))
            NavigationBar(containerColor = TvSidebarBackground) {
                // One bottom-bar entry per section, in declaration order; its test tag is the
                // lowercase section name, for example "nav_live".
                AppMobileNavSection.entries.forEach { item ->
                    NavigationBarItem(
                        selected = section == item,
                        onClick = { viewModel.selectContentTab(item) },
                        icon = { Icon(navIcon(item.name), contentDescription = null) },
                        label = { Text(navLabel(item.name), maxLines = 1) },
                        modifier = Modifier.testTag("nav_${item.name.lowercase()}")
                    )
                }
            }
        }
    }
}

/**
 * Takes a name rather than an enum so that both the sections and the TV side-nav items can share
 * it; any unlisted name, Settings included, gets the settings icon.
 */
private fun navIcon(name: String): ImageVector = when (name) {
    "HOME" -> Icons.Filled.Home
    "LIVE" -> Icons.Filled.LiveTv
    "VOD" -> Icons.Filled.Movie
    "SERIES" -> Icons.Filled.VideoLibrary
    "REFRESH" -> Icons.Filled.Refresh
    else -> Icons.Filled.Settings
}

/**
 * Uses the same name mapping as navIcon; any unlisted name falls back to the settings label.
 */
@Composable
private fun navLabel(name: String): String = when (name) {
    "HOME" -> stringResource(R.string.nav_home)
    "LIVE" -> stringResource(R.string.nav_live_tv)
    "VOD" -> stringResource(R.string.nav_movies)
    "SERIES" -> stringResource(R.string.nav_series)
    "REFRESH" -> stringResource(R.string.btn_refresh)
    else -> stringResource(R.string.nav_settings)
}

@Composable
private fun TvSideNav(selected: AppMobileNavSection, onSelect: (TvSideNavItem) -> Unit) {
    Column(
        modifier = Modifier
            .width(200.dp)
            .fillMaxHeight()
            .background(TvSidebarBackground)
            .padding(AppSpacing.md),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)
    ) {
        // Highlighting compares names because the side-nav items and the sections are separate
        // enums; Refresh is only highlighted if a section shares its name.
        TvSideNavItem.entries.forEach { item ->
            val isSelected = item.name == selected.name
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("nav_${item.name.lowercase()}")
                    .background(if (isSelected) TvPrimaryBlue else Color.Transparent, AppCorners.sm)
                    .tvFocusable(
                        shape = AppCorners.sm,
                        focusedBorderColor = TvFocusBorder,
                        focusedScale = 1.03f,
                        onClick = { onSelect(item) }
                    )
                    .padding(AppSpacing.md),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.md)
            ) {
                Icon(navIcon(item.name), contentDescription = null, tint = Color.White)
                Text(navLabel(item.name), color = Color.White, fontSize = 14.sp)
            }
        }
    }
}

@Composable
private fun SearchField(query: String, onQueryChange: (String) -> Unit) {
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        singleLine = true,
        placeholder = { Text(stringResource(R.string.lbl_search)) },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        trailingIcon = {
            if (query.isNotEmpty()) {
                // Clearing goes through onQueryChange, so the view model also gets the empty
                // query.
                IconButton(onClick = { onQueryChange("") }) { Icon(Icons.Filled.Clear, contentDescription = null) }
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.lg, vertical = AppSpacing.sm)
            .testTag("search_field")
    )
}

@Composable
private fun SearchResults(
    browse: CategoryBrowseContext,
    liveResults: List<LiveStreamChannel>,
    liveLoading: Boolean,
    vodResults: List<VodMovie>,
    seriesResults: List<SeriesItem>,
    favoriteIds: Set<String>,
    shortEpg: Map<String, com.example.domain.model.ShortEpgState>,
    onOpenMovie: (VodMovie) -> Unit,
    onOpenSeries: (SeriesItem) -> Unit
) {
    // Protected channels are removed before the empty check, so a search whose only matches are
    // protected channels counts as having no results.
    val channels = liveResults.filter { !browse.viewModel.isChannelProtected(it) }
    if (channels.isEmpty() && vodResults.isEmpty() && seriesResults.isEmpty()) {
        // Passing empty text shows only the spinner, because StatusMessage skips empty text.
        if (liveLoading) StatusMessage("", loading = true)
        else StatusMessage(stringResource(R.string.msg_no_results_found))
        return
    }
    // Live, movie and series results share one grid; keys carry a type prefix so that a movie and
    // a series with the same id never collide as lazy keys.
    AdaptiveContentGrid {
        if (channels.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { SectionHeader(stringResource(R.string.nav_live_tv)) }
            // Channels span the full grid width as rows, while movies and series each take one
            // cell as cards.
            items(channels, key = { "live_${it.streamId}" }, span = { GridItemSpan(maxLineSpan) }) { ch ->
                ChannelRow(browse, ch, shortEpg[ch.streamId], "LIVE_${ch.streamId}" in favoriteIds)
            }
        }
        if (vodResults.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { SectionHeader(stringResource(R.string.nav_movies)) }
            items(vodResults, key = { "vod_${it.streamId}" }) { movie ->
                AppContentCard(
                    title = movie.name,
                    coverUrl = movie.streamIcon,
                    rating = movie.rating,
                    onClick = { onOpenMovie(movie) },
                    modifier = Modifier.testTag("movie_${movie.streamId}")
                )
            }
        }
        if (seriesResults.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { SectionHeader(stringResource(R.string.nav_series)) }
            items(seriesResults, key = { "series_${it.seriesId}" }) { series ->
                AppContentCard(
                    title = series.name,
                    coverUrl = series.cover,
                    rating = series.rating,
                    onClick = { onOpenSeries(series) },
                    modifier = Modifier.testTag("series_${series.seriesId}")
                )
            }
        }
    }
}

@Composable
private fun HomeSection(
    viewModel: ActivationViewModel,
    continueItems: List<HomeContinueItem>,
    recentItems: List<HomeRecentItem>,
    onOpenContinue: (HomeContinueItem) -> Unit,
    onOpenRecent: (HomeRecentItem) -> Unit
) {
    // Keyed on the view model, so it refreshes continue-watching each time this section enters
    // composition, for example on returning to Home or on clearing a search.
    LaunchedEffect(viewModel) { viewModel.refreshHomeContinueWatching() }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md)
    ) {
        item { SectionHeader(stringResource(R.string.lbl_continue_watching)) }
        item {
            // The continue-watching header always shows, with a placeholder text when it is empty,
            // whereas the recent row below is left out entirely when empty.
            if (continueItems.isEmpty()) {
                Text(
                    stringResource(R.string.msg_nothing_to_continue_watching),
                    color = TvTextSecondary,
                    modifier = Modifier.padding(horizontal = AppSpacing.lg)
                )
            } else {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(AppSpacing.md)) {
                    // A leading spacer plus the row's spacing insets the first card from the
                    // screen edge.
                    item { Spacer(Modifier.width(AppSpacing.xs)) }
                    // Keyed by progressKey, which must be unique per entry within the row.
                    items(continueItems, key = { it.progressKey }) { item ->
                        Column(Modifier.width(130.dp)) {
                            AppContentCard(
                                title = item.title,
                                coverUrl = item.imageUrl,
                                badgeText = if (item.seasonNum != null && item.episodeNum != null) {
                                    "T${item.seasonNum} E${item.episodeNum}"
                                } else null,
                                onClick = { onOpenContinue(item) },
                                modifier = Modifier.testTag("continue_${item.progressKey}")
                            )
                            Spacer(Modifier.height(AppSpacing.xs))
                            // Progress is passed as a lambda, as this Material 3 overload takes
                            // it.
                            LinearProgressIndicator(
                                progress = { item.progressFraction },
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    }
                }
            }
        }
        if (recentItems.isNotEmpty()) {
            item { SectionHeader(stringResource(R.string.lbl_recent)) }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(AppSpacing.md)) {
                    item { Spacer(Modifier.width(AppSpacing.xs)) }
                    // Keys join content type and id, so equal ids of different types stay
                    // distinct.
                    items(recentItems, key = { "${it.contentType}_${it.contentId}" }) { item ->
                        AppContentCard(
                            title = item.title,
                            coverUrl = item.imageUrl,
                            onClick = { onOpenRecent(item) },
                            modifier = Modifier.width(130.dp)
                        )
                    }
                }
            }
        }
    }
}

/** A series resumes through its details (whose primary button continues it); a movie opens its details. */
private fun openContinueItem(
    viewModel: ActivationViewModel,
    item: HomeContinueItem,
    goTo: (AppMobileNavSection) -> Unit
) {
    // Both the VOD type name and "MOVIE" route to movie details; every other type is treated as a
    // series.
    if (item.contentType == CategoryType.VOD.name || item.contentType == "MOVIE") {
        // Builds a minimal movie with an empty category id from the fields the continue item
        // carries; its details are then opened for that stream id.
        viewModel.openVodDetails(VodMovie(streamId = item.contentId, name = item.title, streamIcon = item.imageUrl, categoryId = ""))
        goTo(AppMobileNavSection.VOD)
    } else {
        // A continue series opens by its seriesId field, not its contentId, unlike recent items
        // below.
        viewModel.openSeriesDetails(SeriesItem(seriesId = item.seriesId, name = item.title, cover = item.imageUrl, categoryId = ""))
        goTo(AppMobileNavSection.SERIES)
    }
}

private fun openRecentItem(
    viewModel: ActivationViewModel,
    item: HomeRecentItem,
    goTo: (AppMobileNavSection) -> Unit
) {
    // Recent live channels play immediately with no tab change, while movies and series open their
    // details and switch tabs through goTo.
    when (item.contentType) {
        CategoryType.LIVE.name -> viewModel.playLiveChannel(
            LiveStreamChannel(streamId = item.contentId, name = item.title, categoryId = item.categoryId, streamIcon = item.imageUrl)
        )
        CategoryType.VOD.name -> {
            viewModel.openVodDetails(VodMovie(streamId = item.contentId, name = item.title, streamIcon = item.imageUrl, categoryId = item.categoryId))
            goTo(AppMobileNavSection.VOD)
        }
        else -> {
            // Any type other than the live and VOD names opens series details, using contentId as
            // the series id.
            viewModel.openSeriesDetails(SeriesItem(seriesId = item.contentId, name = item.title, cover = item.imageUrl, categoryId = item.categoryId))
            goTo(AppMobileNavSection.SERIES)
        }
    }
}

@Composable
internal fun SectionHeader(text: String) {
    Text(
        text = text,
        color = Color.White,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = AppSpacing.lg, vertical = AppSpacing.xs)
    )
}

/** Centered message, with a spinner above it while loading. */
@Composable
internal fun StatusMessage(text: String, loading: Boolean = false, isError: Boolean = false) {
    // Fills the available space and centres its content both ways, so it works as a full-area
    // placeholder.
    Column(
        modifier = Modifier.fillMaxSize().padding(AppSpacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        if (loading) {
            androidx.compose.material3.CircularProgressIndicator(modifier = Modifier.size(32.dp), color = TvPrimaryBlue)
            Spacer(Modifier.height(AppSpacing.md))
        }
        if (text.isNotEmpty()) {
            Text(
                text = text,
                color = if (isError) androidx.compose.material3.MaterialTheme.colorScheme.error else TvTextSecondary,
                fontSize = 14.sp
            )
        }
    }
}
