/*
 * Declares the Room queries for parental protection rows: list them by listId, check for one by
 * id, insert with replacement and delete by id.
 */
package com.example.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.example.data.local.entity.ParentalProtectionEntity

@Dao
interface ParentalProtectionDao {
    @Query("SELECT * FROM parental_protection WHERE listId = :listId")
    suspend fun getProtectionsForList(listId: String): List<ParentalProtectionEntity>

    @Query("SELECT EXISTS(SELECT 1 FROM parental_protection WHERE id = :id LIMIT 1)")
    suspend fun isProtected(id: String): Boolean

    /**
     * A row that shares a key with an existing one replaces it instead of being added beside it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addProtection(entity: ParentalProtectionEntity)

    @Query("DELETE FROM parental_protection WHERE id = :id")
    suspend fun removeProtectionById(id: String)
}
