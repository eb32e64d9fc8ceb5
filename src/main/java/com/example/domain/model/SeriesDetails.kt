/*
 * Bundles a series' metadata with its seasons and their episodes, grouped per season under Int
 * keys.
 */
package com.example.domain.model

/**
 * Both collections default to empty, so a series may carry no seasons or episodes.
 */
data class SeriesDetails(
    val seriesId: String,
    val title: String,
    val cover: String? = null,
    val plot: String? = null,
    val rating: String? = null,
    val genre: String? = null,
    val releaseDate: String? = null,
    val seasons: List<SeasonItem> = emptyList(),
    val episodesBySeason: Map<Int, List<EpisodeItem>> = emptyMap()
)
