package com.example.domain.model

/**
 * Exhaustive sealed result type for series/category loading.
 * The UI must explicitly handle every branch — invalid state combinations
 * are impossible by construction.
 */
sealed class SeriesLoadResult {

    /**
     * Data loaded successfully.
     * @param series Actual series items to display.
     * @param categoryId Selected category id as string.
     * @param filterStrategyUsed Identifier for cache/filter strategy.
     */
    data class Success(
        val series: List<SeriesItem>,
        val categoryId: String,
        val filterStrategyUsed: String
    ) : SeriesLoadResult()

    /**
     * Empty result set.
     * @param displayMessage Human-readable message for UI.
     * @param categoryId Selected category id as string.
     * @param filterStrategyUsed Identifier for cache/filter strategy.
     */
    data class Empty(
        val displayMessage: String,
        val categoryId: String,
        val filterStrategyUsed: String
    ) : SeriesLoadResult()

    /**
     * Network/Connectivity failure.
     * @param displayMessage Human-readable message for UI.
     * @param categoryId Selected category id as string.
     */
    data class NetworkError(
        val displayMessage: String,
        val categoryId: String
    ) : SeriesLoadResult()

    /**
     * Authentication failure.
     * @param displayMessage Human-readable message for UI.
     * @param categoryId Selected category id as string.
     */
    data class AuthError(
        val displayMessage: String,
        val categoryId: String
    ) : SeriesLoadResult()

    /**
     * General failure (non-network, non-auth).
     * @param displayMessage Human-readable message for UI.
     * @param categoryId Selected category id as string.
     */
    data class Error(
        val displayMessage: String,
        val categoryId: String
    ) : SeriesLoadResult()
}
