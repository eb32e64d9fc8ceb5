/*
 * Immutable record of one entry's identifiers, title, optional image, nullable season and episode
 * numbers, and playback position, duration and progress fraction.
 */
package com.example.ui.activation

data class HomeContinueItem(
    val progressKey: String,
    val contentType: String,
    val contentId: String,
    val title: String,
    val imageUrl: String?,
    val episodeId: String,
    val seriesId: String,
    val seasonNum: Int?,
    val episodeNum: Int?,
    val positionMs: Long,
    val durationMs: Long,
    val progressFraction: Float
)
