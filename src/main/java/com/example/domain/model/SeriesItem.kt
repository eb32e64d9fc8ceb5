/*
 * Holds one series' descriptive fields as an immutable value, with equality and copy provided by
 * the data class.
 */
package com.example.domain.model

/**
 * Only seriesId, name and categoryId must be given; every other field defaults to null or an empty
 * list.
 */
data class SeriesItem(
    val seriesId: String,
    val name: String,
    val cover: String? = null,
    val plot: String? = null,
    val rating: String? = null,
    val rating5based: Double? = null,
    val genre: String? = null,
    val releaseDate: String? = null,
    val categoryId: String,
    val backdropPath: List<String> = emptyList(),
    val episodeRunTime: String? = null,
    val added: String? = null,
    val lastModified: String? = null
)
