package com.example.domain.model

// ── UI State ──────────────────────────────────────────────────────────────────

/**
 * UI state for a single series category.
 */
data class SeriesState(
    val categoryId: String,
    val categoryName: String,
    val seriesList: List<SeriesItem> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val strategyUsed: String = ""
)
