package com.example.domain.model

/**
 * Represents a VOD (Video on Demand) movie item.
 *
 * @property streamId Identifier for the movie stream
 * @property name Display name of the movie
 * @property streamIcon URL or path to the movie's poster/icon
 * @property rating Rating string
 * @property rating5based Optional 5-point based rating
 * @property containerExtension File extension for the movie (defaults to "mp4")
 * @property categoryId ID of the category this movie belongs to
 * @property added When the movie was added, as a raw string
 * @property directSource Direct source of the movie
 */
data class VodMovie(
    val streamId: String,
    val name: String,
    val streamIcon: String? = null,
    val rating: String? = null,
    val rating5based: Double? = null,
    val containerExtension: String? = "mp4",
    val categoryId: String,
    val added: String? = null,
    val directSource: String? = null
)
