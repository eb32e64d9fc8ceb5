/*
 * Refreshes the device's saved lists from the server and folds the result into the view model's UI
 * state. Credentials come from the arguments or, when either one is blank, from the repository,
 * and a blank result stops the refresh with an error message. On success it clears both search
 * catalogs, picks a list context, resets category state for that list, then reloads live, VOD and
 * series categories, continue-watching and the manual protections cache. On error only the loading
 * flag and the two messages change.
 */
package com.example.ui.activation

import android.os.SystemClock
import android.util.Log

import com.example.data.remote.LcAdminListsResponse
import com.example.domain.model.CategoryType
import com.example.domain.model.ListStatus

import kotlinx.coroutines.flow.update

@Suppress("CyclomaticComplexMethod")
internal suspend fun ActivationViewModel.runRefreshDeviceLists(
    deviceId: String,
    key: String,
    startTime: Long,
    isFromHome: Boolean
) {
    // Each branch assigns both values, so the caller's pair is used only when both are non-blank;
    // a single blank value makes both come from stored or newly created credentials.
    val resolvedDeviceId: String
    val resolvedKey: String
    if (deviceId.isBlank() || key.isBlank()) {
        val creds = repository.getOrCreateDeviceCredentials()
        resolvedDeviceId = creds.deviceId
        resolvedKey = creds.key
    } else {
        resolvedDeviceId = deviceId
        resolvedKey = key
    }

    // Blank values after the repository fallback mean there is no usable identity, so the request
    // is skipped and isLoading is never set.
    if (resolvedDeviceId.isBlank() || resolvedKey.isBlank()) {
        Log.w("LCPlayer_Admin", "[REFRESH_LISTS_ERROR] Device ID ou Key ausentes")
        _uiState.update { it.copy(lastSyncMessage = "Erro: Device ID não configurado") }
        return
    }

    // Show loading state
    _uiState.update { it.copy(isLoading = true, lastCoreStatusMessage = null) }

    val response = repository.fetchDeviceListsOnline(resolvedDeviceId, resolvedKey)
    // The duration is measured from the caller's startTime, so it covers the credential lookup as
    // well as the network call; startTime must come from elapsedRealtime for the subtraction to
    // make sense.
    val endTime = SystemClock.elapsedRealtime()
    val elapsedMs = endTime - startTime

    when (response) {
        is LcAdminListsResponse.Success -> {
            // Both search catalogs are cleared on every successful refresh, before the new lists
            // are written into state.
            resetVodSearchCatalog()
            resetSeriesSearchCatalog()
            Log.i("LCPlayer_Admin", "[REFRESH_LISTS_RESPONSE] HTTP 200 - ${response.lists.size} listas recebidas em ${elapsedMs}ms")

            // Selecting the list context: current list, else first active list, else first list
            val activeListId = _uiState.value.contentCategoriesState?.listId ?: _uiState.value.selectedListId
            // Example: if the categories screen shows list B and the response holds A (inactive),
            // B and C (active), B is kept; if B is missing, C is chosen; with no active list, A is
            // used.
            val firstList = response.lists.find { it.id == activeListId } ?:
                    response.lists.find { it.status == ListStatus.ACTIVE } ?:
                    response.lists.firstOrNull()

            val updatedListIdFromCategories = firstList?.id
            _uiState.update { state ->
                val currentCatState = state.contentCategoriesState
                // The category state is rebuilt only when the categories screen already has state
                // and a list was found. This happens even when the same list is kept, so trees,
                // cached streams, errors and selections are wiped and all three loading flags are
                // set until the fetches below refill them.
                val updatedCatState = if (currentCatState != null && firstList != null) {
                    currentCatState.copy(
                        listId = firstList.id,
                        listTitle = firstList.title,
                        sourceName = firstList.sourceName,
                        liveCategoryTree = emptyList(),
                        movieCategoryTree = emptyList(),
                        seriesCategoryTree = emptyList(),
                        isLiveLoading = true,
                        isVodLoading = true,
                        isSeriesLoading = true,
                        isVodHierarchyBuilding = false,
                        isVodCountsLoading = false,
                        isRefreshingOnlyCategories = false,
                        allLiveStreams = null,
                        allLiveCategories = null,
                        liveError = null,
                        vodError = null,
                        seriesError = null,
                        selectedLiveCategoryId = null,
                        selectedVodCategoryId = null,
                        selectedSeriesCategoryId = null
                    )
                } else currentCatState

                state.copy(
                    isLoading = false,
                    deviceStatus = response.deviceStatus,
                    lastSyncMessage = if (isFromHome) "App e listas atualizados com sucesso" else "Listas atualizadas com sucesso",
                    savedLists = response.lists,
                    lastCoreStatusMessage = response.displayMessage,
                    selectedListId = updatedListIdFromCategories ?: state.selectedListId,
                    contentCategoriesState = updatedCatState
                )
            }

            // Re-populate categories tree based on latest selected list
            if (firstList != null && _uiState.value.contentCategoriesState != null) {
                // These calls run only when category state still exists after the update.
                fetchCategoriesForList(firstList, CategoryType.LIVE)
                fetchCategoriesForList(firstList, CategoryType.VOD)
                fetchCategoriesForList(firstList, CategoryType.SERIES)
            }

            // This runs on every success, even when the response has no lists.
            refreshHomeContinueWatching()
            updateManualProtectionsCache()
        }

        is LcAdminListsResponse.Error -> {
            Log.w("LCPlayer_Admin", "[REFRESH_LISTS_ERROR] Falha ao atualizar listas em ${elapsedMs}ms: ${response.displayMessage}")
            // Saved lists, device status and selection are left as they were; a blank server
            // message falls back to a generic network error text.
            _uiState.update { state ->
                state.copy(
                    isLoading = false,
                    lastSyncMessage = if (!response.displayMessage.isBlank()) {
                        "Erro ao atualizar: ${response.displayMessage}"
                    } else {
                        "Erro de rede ao atualizar lista"
                    },
                    lastCoreStatusMessage = response.displayMessage
                )
            }
        }
    }
}
