package com.example.domain.model

/** One episode of a series, as get_series_info lists it. */
data class EpisodeItem(
    val id: String,
    val episodeNum: Int,
    val seasonNum: Int,
    val title: String,
    val containerExtension: String? = null,
    val plot: String? = null,
    val image: String? = null,
    val duration: String? = null,
    val rating: String? = null,
    val releaseDate: String? = null
)
