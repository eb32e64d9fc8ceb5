package com.example.ui.player

import com.example.domain.model.ContentType
import com.example.domain.model.LiveStreamChannel

/**
 * What the player plays: a live channel, a movie or a series episode, with its stream URL built
 * from the chosen list's dns and credentials.
 */
data class LivePlayerState(
    val contentType: ContentType,
    val title: String,
    val streamUrl: String,
    val containerExtension: String,
    val channel: LiveStreamChannel? = null,
    val contentId: String = "",
    val seriesId: String? = null,
    val seasonNum: Int? = null,
    val episodeNum: Int? = null,
    val startPositionMs: Long = 0L,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = true,
    val errorMessage: String? = null
)
