package com.example.domain.model

/**
 * State model for managing the loading and display of movie details.
 */
data class VodDetailsState(
    val movie: VodMovie,
    val details: VodDetails? = null,
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)
