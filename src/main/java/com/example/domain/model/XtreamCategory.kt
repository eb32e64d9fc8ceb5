package com.example.domain.model

/** One category of an Xtream list. */
data class XtreamCategory(
    val categoryId: String,
    val categoryName: String,
    val type: CategoryType,
    val parentId: String? = null
)
