package com.example.domain.model

/** One live channel of an Xtream list. */
data class LiveStreamChannel(
    val streamId: String,
    val name: String,
    val categoryId: String,
    val streamIcon: String? = null,
    val epgChannelId: String? = null,
    val num: Int? = null
)
