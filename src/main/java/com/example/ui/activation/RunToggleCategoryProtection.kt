/*
 * Adds or removes a manual parental protection for one category of one list, applies the same
 * change to the in-memory cache of protection keys, then bumps lastSyncTime. The cache key joins
 * the list id, the CATEGORY scope, the type and the category id, for example "L1_CATEGORY_VOD_42".
 */
package com.example.ui.activation

import android.util.Log

import kotlinx.coroutines.flow.update

@Suppress("CyclomaticComplexMethod")
internal suspend fun ActivationViewModel.runToggleCategoryProtection(
    listId: String,
    type: String,
    categoryId: String,
    shouldProtect: Boolean
) {
    val cacheKey = "${listId}_CATEGORY_${type}_${categoryId}"
    if (shouldProtect) {
        repository.addParentalProtection(listId, "CATEGORY", type, categoryId)
        _manualProtectionsCache.update { it + cacheKey }
        Log.i("LCPlayer_Admin", "Proteção manual ADICIONADA para Categoria: $type / $categoryId (lista=$listId)")
    } else {
        repository.removeParentalProtection(listId, "CATEGORY", type, categoryId)
        _manualProtectionsCache.update { it - cacheKey }
        Log.i("LCPlayer_Admin", "Proteção manual REMOVIDA para Categoria: $type / $categoryId (lista=$listId)")
    }
    // Bump the sync time so the UI re-filters
    _uiState.update { it.copy(lastSyncTime = System.currentTimeMillis()) }
}
