/*
 * Room row for the parental_protection table, tying a list id, protection type and content type to
 * one target id, with a creation timestamp.
 */
package com.example.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "parental_protection")
data class ParentalProtectionEntity(
    @PrimaryKey val id: String,
    val listId: String,
    val protectionType: String,
    val contentType: String,
    val targetId: String,
    val createdAt: Long = System.currentTimeMillis()
)
