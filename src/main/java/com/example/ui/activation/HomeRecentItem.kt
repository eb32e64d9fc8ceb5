/*
 * Immutable value record of an entry's identifiers, title, optional image, category and timestamp.
 */
package com.example.ui.activation

data class HomeRecentItem(
    val contentType: String,
    val contentId: String,
    val title: String,
    val imageUrl: String?,
    val recentTimestamp: Long,
    val categoryId: String
)
