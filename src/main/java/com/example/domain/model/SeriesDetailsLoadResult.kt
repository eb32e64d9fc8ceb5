package com.example.domain.model

/** Load outcome for series details. */
sealed class SeriesDetailsLoadResult {
    data class Success(val details: SeriesDetails) : SeriesDetailsLoadResult()
    /**
     * Holds only a message for display, not the underlying exception.
     */
    data class Error(val displayMessage: String) : SeriesDetailsLoadResult()
}
