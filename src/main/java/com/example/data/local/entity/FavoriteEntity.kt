/*
 * Room row for the favorites table, keyed by a string id; createdAt defaults to the wall-clock
 * milliseconds at construction.
 */
package com.example.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorites")
data class FavoriteEntity(
    @PrimaryKey val id: String,
    val listId: String,
    val contentType: String,
    val contentId: String,
    val createdAt: Long = System.currentTimeMillis()
)
