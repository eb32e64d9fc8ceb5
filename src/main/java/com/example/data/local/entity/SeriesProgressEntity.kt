/*
 * Room row for the series_progress table, keyed by episodeId, storing one playback position and
 * duration per episode, with its season, episode number and completed flag.
 */
package com.example.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The Kotlin default copies episodeId into progressKey, whereas the empty-string column default
 * only applies when the database fills the column itself; the content fields default to null.
 */
@Entity(tableName = "series_progress")
data class SeriesProgressEntity(
    @PrimaryKey val episodeId: String,
    val seriesId: String,
    val seasonNum: Int,
    val episodeNum: Int,
    val positionMs: Long,
    val durationMs: Long,
    val completed: Boolean,
    val updatedAt: Long = System.currentTimeMillis(),

    // Defaults to the episode id when no explicit key is given
    @ColumnInfo(defaultValue = "") val progressKey: String = episodeId,
    val listId: String? = null,
    val contentType: String? = null,
    val contentId: String? = null,
    val contentTitle: String? = null,
    val contentImage: String? = null
)
