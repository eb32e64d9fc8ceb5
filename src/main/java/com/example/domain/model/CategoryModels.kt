package com.example.domain.model

/** ID da categoria virtual de favoritos. */
const val VIRTUAL_FAVORITES_CATEGORY_ID = "VIRTUAL_FAVORITES"

/**
 * Always uses the fixed virtual ID, whatever the type.
 */
fun createFavoritesCategory(type: CategoryType): XtreamCategory =
	XtreamCategory(
		categoryId = VIRTUAL_FAVORITES_CATEGORY_ID,
		categoryName = "★ Favoritos",
		type = type
	)
