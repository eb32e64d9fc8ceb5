/*
 * Builds the movie and series tabs on the same BrowseLayout and CategoryChips as the live tab.
 * Each tab shows either a category grid or, while its state holds opened details, a details pane
 * in its place. Opening a card calls the view model; the details state is closed again by the back
 * button or system back, both of which call the close method. The series pane adds season chips,
 * an episode list with saved progress, and a primary play button chosen from that progress. Small
 * private composables supply the image, header, synopsis, favourite and back parts of both panes.
 */
package com.example.ui.categories

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.R
import com.example.domain.model.CategoryType
import com.example.domain.model.SeriesButtonState
import com.example.domain.model.SeriesDetailsState
import com.example.domain.model.VodDetailsState
import com.example.domain.model.XtreamCategory
import com.example.ui.activation.ContentCategoriesState
import com.example.ui.components.AdaptiveContentGrid
import com.example.ui.components.AppCategoryChip
import com.example.ui.components.AppContentCard
import com.example.ui.components.AppEpisodeCard
import com.example.ui.theme.AppCorners
import com.example.ui.theme.AppSpacing
import com.example.ui.theme.TvTextSecondary

/**
 * Movie tab. A non-null vodDetailsState takes over the whole tab, category chips included, until
 * closeVodDetails is called.
 */
@Composable
internal fun VodSection(browse: CategoryBrowseContext, content: ContentCategoriesState) {
    val viewModel = browse.viewModel
    val details = content.vodDetailsState
    if (details != null) {
        // BackHandler is composed only while details are shown, so system back closes the details.
        // Once details are null the handler leaves composition and back behaves as before.
        BackHandler { viewModel.closeVodDetails() }
        // A movie's favourite key is VOD_ plus its streamId, e.g. "VOD_17".
        VodDetailsPane(browse, details, "VOD_${details.movie.streamId}" in content.favoriteIds)
        return
    }
    BrowseLayout(
        vertical = browse.vertical,
        categories = { m ->
            CategoryChips(
                browse, CategoryType.VOD, content.movieCategoryTree, content.isVodLoading, content.vodError,
                content.selectedVodCategoryId, viewModel::selectVodCategory, m
            )
        }
    ) {
        // Null state draws nothing, loading shows a progress message, and an empty list shows the
        // error or the no-movies text. Otherwise a grid is keyed by streamId, so stream ids must
        // be unique.
        val state = content.vodStreamsState
        when {
            state == null -> Unit
            state.isLoading -> StatusMessage(stringResource(R.string.msg_loading_movies), loading = true)
            state.movies.isEmpty() -> StatusMessage(state.errorMessage ?: stringResource(R.string.msg_no_movies_found))
            else -> AdaptiveContentGrid {
                // In the grid a favourite is only marked by a star badge; toggling it is done in
                // the details pane.
                items(state.movies, key = { it.streamId }) { movie ->
                    AppContentCard(
                        title = movie.name,
                        coverUrl = movie.streamIcon,
                        rating = movie.rating,
                        badgeText = if ("VOD_${movie.streamId}" in content.favoriteIds) "★" else null,
                        onClick = { viewModel.openVodDetails(movie) },
                        modifier = Modifier.testTag("movie_${movie.streamId}")
                    )
                }
            }
        }
    }
}

/**
 * Details view of one movie. state.movie always comes from the list while state.details may be
 * null during loading or after an error, so each shown field falls back to the list item.
 */
@Composable
private fun VodDetailsPane(browse: CategoryBrowseContext, state: VodDetailsState, isFavorite: Boolean) {
    val viewModel = browse.viewModel
    val details = state.details
    val movie = state.movie
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("vod_details"),
        contentPadding = PaddingValues(AppSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md)
    ) {
        item {
            // Image order: backdrop, then movie image, each skipped when blank, then the list
            // icon. The icon may be null, which leaves the box empty.
            val image = details?.backdrop?.takeIf { it.isNotBlank() }
                ?: details?.movieImage?.takeIf { it.isNotBlank() }
                ?: movie.streamIcon
            DetailsImage(image, Modifier.fillMaxWidth().height(200.dp))
        }
        item {
            // listOfNotNull drops missing entries, and a rating of "0" counts as none, so "7.5"
            // becomes "★ 7.5" and "0" hides it. The rating falls back to the list item only when
            // the details rating is null; a blank one is dropped instead.
            DetailsHeader(
                title = details?.title?.takeIf { it.isNotBlank() } ?: movie.name,
                meta = listOfNotNull(
                    (details?.rating ?: movie.rating)?.takeIf { it.isNotBlank() && it != "0" }?.let { "★ $it" },
                    details?.genre?.takeIf { it.isNotBlank() },
                    details?.duration?.takeIf { it.isNotBlank() }
                ),
                isLoading = state.isLoading,
                error = state.errorMessage
            )
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
                // Watch plays the list item, so it works before the details have loaded.
                Button(onClick = { viewModel.playMovie(movie) }, modifier = Modifier.testTag("btn_watch")) {
                    Icon(Icons.Filled.PlayArrow, contentDescription = null)
                    Text(stringResource(R.string.btn_watch))
                }
                FavoriteButton(isFavorite) { viewModel.toggleFavorite(CategoryType.VOD, movie.streamId) }
                BackButton { viewModel.closeVodDetails() }
            }
        }
        // Synopsis shows a fallback label when the plot is null or blank.
        item { Synopsis(details?.plot) }
    }
}

/**
 * Series tab, built like VodSection: an open seriesDetailsState replaces the browse layout, and
 * back closes it.
 */
@Composable
internal fun SeriesSection(browse: CategoryBrowseContext, content: ContentCategoriesState) {
    val viewModel = browse.viewModel
    val details = content.seriesDetailsState
    if (details != null) {
        BackHandler { viewModel.closeSeriesDetails() }
        // A series' favourite key is SERIES_ plus its seriesId, e.g. "SERIES_5".
        SeriesDetailsPane(browse, details, "SERIES_${details.seriesItem.seriesId}" in content.favoriteIds)
        return
    }
    BrowseLayout(
        vertical = browse.vertical,
        categories = { m ->
            CategoryChips(
                browse, CategoryType.SERIES, content.seriesCategoryTree, content.isSeriesLoading, content.seriesError,
                content.selectedSeriesCategoryId, viewModel::selectSeriesCategory, m
            )
        }
    ) {
        // Same null, loading, empty and grid cases as the movie tab; cards are keyed by seriesId
        // and open series details.
        val state = content.seriesState
        when {
            state == null -> Unit
            state.isLoading -> StatusMessage(stringResource(R.string.msg_loading_series), loading = true)
            state.seriesList.isEmpty() -> StatusMessage(state.errorMessage ?: stringResource(R.string.msg_no_series_found))
            else -> AdaptiveContentGrid {
                items(state.seriesList, key = { it.seriesId }) { series ->
                    AppContentCard(
                        title = series.name,
                        coverUrl = series.cover,
                        rating = series.rating,
                        badgeText = if ("SERIES_${series.seriesId}" in content.favoriteIds) "★" else null,
                        onClick = { viewModel.openSeriesDetails(series) },
                        modifier = Modifier.testTag("series_${series.seriesId}")
                    )
                }
            }
        }
    }
}

@Composable
private fun SeriesDetailsPane(browse: CategoryBrowseContext, state: SeriesDetailsState, isFavorite: Boolean) {
    val viewModel = browse.viewModel
    val series = state.seriesItem
    val details = state.details
    // Missing details or seasons give an empty list, which hides the season chips and both section
    // headers below.
    val seasons = details?.seasons.orEmpty()
    // The highlighted season is the user's choice when set, else the first listed season. This
    // affects only which chip is selected; the episodes shown come from state.currentEpisodes.
    val activeSeason = state.selectedSeasonNum ?: seasons.firstOrNull()?.seasonNumber
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("series_details"),
        contentPadding = PaddingValues(AppSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md)
    ) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.lg)) {
                // The poster prefers a non-blank details cover, else the series list cover.
                DetailsImage(details?.cover?.takeIf { it.isNotBlank() } ?: series.cover, Modifier.size(120.dp, 170.dp))
                Column(Modifier.weight(1f)) {
                    // Genre and release date, like the rating, fall back to the series list item
                    // when the details value is null. A blank value is dropped, and a rating of
                    // "0" is hidden.
                    DetailsHeader(
                        title = details?.title?.takeIf { it.isNotBlank() } ?: series.name,
                        meta = listOfNotNull(
                            (details?.rating ?: series.rating)?.takeIf { it.isNotBlank() && it != "0" }?.let { "★ $it" },
                            (details?.genre ?: series.genre)?.takeIf { it.isNotBlank() },
                            (details?.releaseDate ?: series.releaseDate)?.takeIf { it.isNotBlank() }
                        ),
                        isLoading = state.isLoading,
                        error = state.errorMessage
                    )
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
                // The primary button is left out while details load; favourite and back stay
                // usable.
                if (!state.isLoading) SeriesPrimaryButton(browse, state)
                FavoriteButton(isFavorite) { viewModel.toggleFavorite(CategoryType.SERIES, series.seriesId) }
                BackButton { viewModel.closeSeriesDetails() }
            }
        }
        // The plot falls back to the list item only when the details or their plot are null; a
        // blank plot shows the no-synopsis label.
        item { Synopsis(details?.plot ?: series.plot) }
        if (seasons.isNotEmpty()) {
            item { SectionHeader(stringResource(R.string.lbl_seasons)) }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                    // Each chip is drawn from an XtreamCategory built with the season number as
                    // its id string, only so AppCategoryChip can render it. Season numbers are the
                    // lazy keys, so they must be unique.
                    items(seasons, key = { it.seasonNumber }) { season ->
                        AppCategoryChip(
                            category = XtreamCategory(season.seasonNumber.toString(), season.name, CategoryType.SERIES),
                            isSelected = season.seasonNumber == activeSeason,
                            onClick = { viewModel.selectSeason(season.seasonNumber) },
                            modifier = Modifier.testTag("season_${season.seasonNumber}")
                        )
                    }
                }
            }
            item { SectionHeader(stringResource(R.string.lbl_episodes)) }
        }
        // Episodes go straight into the outer LazyColumn keyed by episode id, and they appear even
        // when there are no seasons.
        items(state.currentEpisodes, key = { it.id }) { episode ->
            val progress = state.savedProgressList.firstOrNull { it.episodeId == episode.id }
            // Progress is matched by episode id. A click resumes at the saved position unless
            // there is no progress or the episode is completed, in which case it starts at 0; e.g.
            // an uncompleted entry saved at 120000 ms resumes at 120000.
            AppEpisodeCard(
                episode = episode,
                progress = progress,
                onClick = {
                    viewModel.playEpisode(episode, progress?.takeIf { !it.completed }?.positionMs ?: 0L)
                },
                modifier = Modifier.testTag("episode_${episode.id}")
            )
        }
    }
}

/** Start, continue (at the saved position) or restart, as the saved progress says. */
@Composable
private fun SeriesPrimaryButton(browse: CategoryBrowseContext, state: SeriesDetailsState) {
    val viewModel = browse.viewModel
    val tag = Modifier.testTag("btn_series_primary")
    // StartSeries and RestartSeries both play the first episode without a start position and carry
    // the same label. ContinueSeries plays the target episode at startPositionMs, labelled with
    // season and episode, e.g. "T2 E5". NoEpisodesAvailable shows a message instead of a button.
    when (val button = state.getPrimaryButtonState()) {
        is SeriesButtonState.StartSeries -> Button(onClick = { viewModel.playEpisode(button.firstEpisode) }, modifier = tag) {
            Icon(Icons.Filled.PlayArrow, contentDescription = null)
            Text(stringResource(R.string.btn_start_series))
        }
        is SeriesButtonState.ContinueSeries -> Button(
            onClick = { viewModel.playEpisode(button.targetEpisode, button.startPositionMs) },
            modifier = tag
        ) {
            Icon(Icons.Filled.PlayArrow, contentDescription = null)
            Text("${stringResource(R.string.btn_continue)} T${button.targetSeasonNum} E${button.targetEpisodeNum}")
        }
        is SeriesButtonState.RestartSeries -> Button(onClick = { viewModel.playEpisode(button.firstEpisode) }, modifier = tag) {
            Icon(Icons.Filled.PlayArrow, contentDescription = null)
            Text(stringResource(R.string.btn_start_series))
        }
        SeriesButtonState.NoEpisodesAvailable -> Text(stringResource(R.string.msg_no_episodes_found), color = TvTextSecondary)
    }
}

@Composable
private fun DetailsImage(url: String?, modifier: Modifier) {
    // Rounded box with a fixed fill. The image is cropped to fill the box, and a null or blank url
    // leaves only the fill.
    Box(modifier.clip(AppCorners.md).background(Color(0xFF101826))) {
        if (!url.isNullOrBlank()) {
            AsyncImage(model = url, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

@Composable
private fun DetailsHeader(title: String, meta: List<String>, isLoading: Boolean, error: String?) {
    // Meta items are joined with a spaced bullet, e.g. "★ 7.5  •  Drama". The progress bar and the
    // error text are independent, so both can show at once.
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.xs)) {
        Text(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        if (meta.isNotEmpty()) Text(meta.joinToString("  •  "), color = TvTextSecondary, fontSize = 13.sp)
        if (isLoading) androidx.compose.material3.LinearProgressIndicator(Modifier.fillMaxWidth())
        if (!error.isNullOrBlank()) Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
    }
}

@Composable
private fun Synopsis(plot: String?) {
    // The heading is always shown, so the section keeps its place even without a plot.
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.xs)) {
        Text(stringResource(R.string.lbl_synopsis), color = Color.White, fontWeight = FontWeight.Bold)
        Text(
            text = plot?.takeIf { it.isNotBlank() } ?: stringResource(R.string.lbl_no_synopsis),
            color = TvTextSecondary,
            fontSize = 14.sp
        )
    }
}

@Composable
private fun FavoriteButton(isFavorite: Boolean, onToggle: () -> Unit) {
    // Labelled favourite toggle for both panes. The icon has no description because the text
    // beside it names the same state.
    OutlinedButton(onClick = onToggle, modifier = Modifier.testTag("btn_favorite")) {
        Icon(if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, contentDescription = null)
        Text(stringResource(if (isFavorite) R.string.btn_favorited else R.string.btn_favorite), modifier = Modifier.padding(start = AppSpacing.xs))
    }
}

@Composable
private fun BackButton(onBack: () -> Unit) {
    // Callers pass the same close call that their BackHandler uses.
    OutlinedButton(onClick = onBack, modifier = Modifier.testTag("btn_back")) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        Text(stringResource(R.string.btn_back), modifier = Modifier.padding(start = AppSpacing.xs))
    }
}
