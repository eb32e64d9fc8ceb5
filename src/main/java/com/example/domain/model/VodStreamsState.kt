/*
 * Snapshot of one category's movie list; the defaults mean idle, no movies, no error and no
 * strategy recorded.
 */
package com.example.domain.model

data class VodStreamsState(
    val categoryId:     String,
    val categoryName:   String,
    val movies:         List<VodMovie> = emptyList(),
    val isLoading:      Boolean = false,
    val errorMessage:   String? = null,
    val strategyUsed:   String = ""
)
