package com.example.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.example.data.local.entity.SeriesProgressEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface SeriesProgressDao {
    // Get progress for a specific series in a specific list
    @Query("SELECT * FROM series_progress WHERE listId = :listId AND contentType = 'SERIES' AND contentId = :seriesId ORDER BY updatedAt DESC")
    suspend fun getProgressForListSeries(listId: String, seriesId: String): List<SeriesProgressEntity>

    // Legacy: Get all progress for a series regardless of listId
    @Query("SELECT * FROM series_progress WHERE seriesId = :seriesId")
    suspend fun getLegacyProgressForSeries(seriesId: String): List<SeriesProgressEntity>

    /**
     * Returns null when no row has this key.
     */
    @Query("SELECT * FROM series_progress WHERE progressKey = :progressKey LIMIT 1")
    suspend fun getProgressByKey(progressKey: String): SeriesProgressEntity?

    @Query("SELECT * FROM series_progress WHERE seriesId = :seriesId ORDER BY updatedAt DESC")
    suspend fun getProgressForSeries(seriesId: String): List<SeriesProgressEntity>

    /**
     * If several rows share this episodeId, for example in different lists, which one LIMIT 1
     * returns is not defined because there is no ORDER BY.
     */
    @Query("SELECT * FROM series_progress WHERE episodeId = :episodeId LIMIT 1")
    suspend fun getProgressForEpisode(episodeId: String): SeriesProgressEntity?

    // Legacy flow regardless of listId
    @Query("SELECT * FROM series_progress WHERE seriesId = :seriesId ORDER BY updatedAt DESC")
    fun getProgressFlowForSeries(seriesId: String): Flow<List<SeriesProgressEntity>>

    /**
     * A row that collides on a unique key is replaced, so saving the same progress again
     * overwrites updatedAt and completed instead of adding a row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveProgress(progress: SeriesProgressEntity)

    // Clear progress only for a specific list+series combination
    @Query("DELETE FROM series_progress WHERE listId = :listId AND seriesId = :seriesId")
    suspend fun clearSeriesProgressForList(listId: String, seriesId: String)

    // Clear ALL progress for a series across all lists
    @Query("DELETE FROM series_progress WHERE seriesId = :seriesId")
    suspend fun clearProgressForSeries(seriesId: String)

    // Clear only legacy (no-list) progress for a series
    @Query("DELETE FROM series_progress WHERE seriesId = :seriesId AND listId = ''")
    suspend fun clearLegacySeriesProgress(seriesId: String)

    // Most recently watched unfinished episodes of a list
    @Query("SELECT * FROM series_progress WHERE listId = :listId AND completed = 0 AND positionMs > 0 AND durationMs > 0 AND contentType IN ('VOD', 'SERIES') ORDER BY updatedAt DESC LIMIT :limit")
    suspend fun getRecentInProgressForList(listId: String, limit: Int = 30): List<SeriesProgressEntity>
}
