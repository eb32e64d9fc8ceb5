/*
 * Picks the series play button state from its details and saved watch progress, walking seasons in
 * ascending order with season 0 placed last. computePrimaryButtonState finds the first playable
 * episode, then uses the most recently updated progress entry to resume it, advance via
 * getNextEpisode or restart, and findEpisodeById resolves a progress entry's episode across all
 * seasons.
 */
package com.example.domain.model

import com.example.data.local.entity.SeriesProgressEntity

fun computePrimaryButtonState(
    details: SeriesDetails?,
    savedProgressList: List<SeriesProgressEntity>
): SeriesButtonState {
    if (details == null || details.seasons.isEmpty()) {
        return SeriesButtonState.NoEpisodesAvailable
    }

    // Season 0 (specials) is sorted after all regular seasons
    val sortedSeasons = details.seasons.sortedBy { if (it.seasonNumber == 0) 999 else it.seasonNumber }
    var firstEpisode: EpisodeItem? = null
    for (s in sortedSeasons) {
        // Seasons without an entry in episodesBySeason, or with an empty list, are skipped, so the
        // first episode is the lowest episodeNum of the first non-empty season.
        val epList = details.episodesBySeason[s.seasonNumber]?.sortedBy { it.episodeNum } ?: emptyList()
        if (epList.isNotEmpty()) {
            firstEpisode = epList.first()
            break
        }
    }

    if (firstEpisode == null) {
        return SeriesButtonState.NoEpisodesAvailable
    }

    if (savedProgressList.isEmpty()) {
        return SeriesButtonState.StartSeries(firstEpisode)
    }

    // Only the entry with the latest updatedAt decides the outcome; on ties the earliest such
    // entry in list order wins.
    val lastWatched = savedProgressList.maxByOrNull { it.updatedAt }
    if (lastWatched == null) {
        return SeriesButtonState.StartSeries(firstEpisode)
    }

    // An unfinished entry resumes at its saved position only if its episodeId still exists in
    // details; otherwise control falls through to the episode after it.
    if (!lastWatched.completed) {
        val epIncomplete = findEpisodeById(details, lastWatched.episodeId)
        if (epIncomplete != null) {
            return SeriesButtonState.ContinueSeries(
                targetEpisode = epIncomplete,
                targetSeasonNum = lastWatched.seasonNum,
                targetEpisodeNum = lastWatched.episodeNum,
                startPositionMs = lastWatched.positionMs
            )
        }
    }

    val nextEp = getNextEpisode(details, lastWatched.seasonNum, lastWatched.episodeNum)
    if (nextEp != null) {
        val nextProg = savedProgressList.firstOrNull { it.episodeId == nextEp.id }
        // Completed or absent progress for the next episode starts it from 0.
        val startPos = if (nextProg != null && !nextProg.completed) {
            nextProg.positionMs
        } else {
            0L
        }
        return SeriesButtonState.ContinueSeries(
            targetEpisode = nextEp,
            targetSeasonNum = nextEp.seasonNum,
            targetEpisodeNum = nextEp.episodeNum,
            startPositionMs = startPos
        )
    } else {
        // Reached when the last watched episode has no successor, including when its season is not
        // in details.seasons.
        return SeriesButtonState.RestartSeries(firstEpisode)
    }
}

fun findEpisodeById(details: SeriesDetails, episodeId: String): EpisodeItem? {
    for (epList in details.episodesBySeason.values) {
        val found = epList.find { it.id == episodeId }
        if (found != null) return found
    }
    return null
}

fun getNextEpisode(details: SeriesDetails, currentSeasonNum: Int, currentEpisodeNum: Int): EpisodeItem? {
    val sameSeasonEps = details.episodesBySeason[currentSeasonNum]?.sortedBy { it.episodeNum } ?: emptyList()
    // For season 1 with episodes 1, 2, 3 and current episode 2, this returns episode 3.
    val nextInSameSeason = sameSeasonEps.find { it.episodeNum > currentEpisodeNum }
    if (nextInSameSeason != null) return nextInSameSeason

    // Season 0 (specials) is sorted after all regular seasons
    val sortedSeasons = details.seasons.sortedBy { if (it.seasonNumber == 0) 999 else it.seasonNumber }
    val idx = sortedSeasons.indexOfFirst { it.seasonNumber == currentSeasonNum }
    // If the current season is absent from details.seasons, idx is -1 and null is returned.
    if (idx >= 0) {
        for (i in idx + 1 until sortedSeasons.size) {
            val nextSeason = sortedSeasons[i]
            val nextSeasonEps = details.episodesBySeason[nextSeason.seasonNumber]?.sortedBy { it.episodeNum } ?: emptyList()
            if (nextSeasonEps.isNotEmpty()) {
                return nextSeasonEps.first()
            }
        }
    }
    return null
}
