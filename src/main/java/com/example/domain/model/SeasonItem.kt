/*
 * Holds one season's number and name, with optional episode count, air date and cover.
 */
package com.example.domain.model

data class SeasonItem(
    val seasonNumber: Int,
    val name: String,
    val episodeCount: Int = 0,
    val airDate: String? = null,
    val cover: String? = null
)
