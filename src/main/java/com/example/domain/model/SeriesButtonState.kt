package com.example.domain.model

/** State of the play button on the series details screen. */
sealed class SeriesButtonState {
    data class StartSeries(val firstEpisode: EpisodeItem) : SeriesButtonState()
    /**
     * Holds the resume target's season and episode numbers next to the episode itself, plus a
     * start offset in milliseconds.
     */
    data class ContinueSeries(
        val targetEpisode: EpisodeItem,
        val targetSeasonNum: Int,
        val targetEpisodeNum: Int,
        val startPositionMs: Long
    ) : SeriesButtonState()
    data class RestartSeries(val firstEpisode: EpisodeItem) : SeriesButtonState()
    object NoEpisodesAvailable : SeriesButtonState()
}
