/*
 * Declares Room access to favorites: insert that replaces on an id collision, reads filtered by
 * listId and contentType with newest createdAt first, existence checks by id, and deletion by id.
 * Each suspend read has a Flow twin with identical SQL, so one-off and observed results agree.
 */
package com.example.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.example.data.local.entity.FavoriteEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface FavoriteDao {
    /**
     * Adding with a colliding id replaces the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addFavorite(favorite: FavoriteEntity)

    @Query("SELECT * FROM favorites WHERE listId = :listId AND contentType = :contentType ORDER BY createdAt DESC")
    suspend fun getFavorites(listId: String, contentType: String): List<FavoriteEntity>

    @Query("SELECT * FROM favorites WHERE listId = :listId AND contentType = :contentType ORDER BY createdAt DESC")
    fun getFavoritesFlow(listId: String, contentType: String): Flow<List<FavoriteEntity>>

    /**
     * EXISTS yields 0 or 1, which Room returns as the Boolean; an id that is not stored gives
     * false.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM favorites WHERE id = :id LIMIT 1)")
    suspend fun isFavorite(id: String): Boolean

    @Query("SELECT EXISTS(SELECT 1 FROM favorites WHERE id = :id LIMIT 1)")
    fun isFavoriteFlow(id: String): Flow<Boolean>

    @Query("DELETE FROM favorites WHERE id = :id")
    suspend fun removeFavoriteById(id: String)
}
