package com.example.domain.model

import com.example.data.local.entity.SeriesProgressEntity

/**
 * Clean state model representing the UI state of the Series Details screen.
 */
data class SeriesDetailsState(
    val seriesItem: SeriesItem,
    val details: SeriesDetails? = null,
    val selectedSeasonNum: Int? = null,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val savedProgressList: List<SeriesProgressEntity> = emptyList()
) {
    /**
     * Returns the list of EpisodeItem corresponding to the selected season number,
     * falling back to the first season and then to season 1.
     */
    val currentEpisodes: List<EpisodeItem>
        get() {
            // Without loaded details no episodes are returned, whatever season is selected.
            val availableSeasons = details?.episodesBySeason ?: return emptyList()
            // An explicit selection wins; otherwise the first listed season, else 1.
            val activeSeasonNum = selectedSeasonNum 
                ?: details?.seasons?.firstOrNull()?.seasonNumber 
                ?: 1
            // A season missing from the map gives an empty list, not null.
            return availableSeasons[activeSeasonNum] ?: emptyList()
        }

    /**
     * Computes the primary button state from the details and the saved progress.
     */
    fun getPrimaryButtonState(): SeriesButtonState {
        return computePrimaryButtonState(details, savedProgressList)
    }
}
