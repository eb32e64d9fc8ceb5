package com.example.ui.activation

import com.example.domain.model.ActivationStatus
import com.example.domain.model.ConnectionTestDialogState
import com.example.domain.model.DeviceListModel
import com.example.domain.model.LiveStreamChannel
import com.example.domain.model.SeriesDetailsState
import com.example.domain.model.SeriesItem
import com.example.domain.model.SeriesState
import com.example.domain.model.ShortEpgState
import com.example.domain.model.VodDetailsState
import com.example.domain.model.VodMovie
import com.example.domain.model.VodStreamsState
import com.example.domain.model.XtreamCategory
import com.example.ui.categories.AppMobileNavSection
import com.example.ui.player.LivePlayerState

/** Everything the screens show, held by ActivationViewModel. */
data class ActivationUiState(
    val isResolvingStartupRoute: Boolean = true,
    val currentSection: AppScreenSection = AppScreenSection.ACTIVATION,
    val deviceId: String = "",
    val deviceKey: String = "",
    val deviceStatus: ActivationStatus = ActivationStatus.WAITING_ACTIVATION,
    val isLoading: Boolean = false,
    val savedLists: List<DeviceListModel> = emptyList(),
    val selectedListId: String? = null,
    val lastSyncMessage: String? = null,
    val lastCoreStatusMessage: String? = null,
    // True while the last refresh failed without an answer from the server (network error).
    val isConnectionError: Boolean = false,
    val lastSyncTime: Long = 0L,
    val lastCheckedTimestamp: Long = 0L,
    val connectionTestDialog: ConnectionTestDialogState? = null,
    val contentCategoriesState: ContentCategoriesState? = null,
    val livePlayerState: LivePlayerState? = null,
    val homeContinueItems: List<HomeContinueItem> = emptyList(),
    val homeRecentItems: List<HomeRecentItem> = emptyList(),
    val parentalProtectionsLoadState: ParentalProtectionsLoadState = ParentalProtectionsLoadState.NOT_LOADED,
    val isParentalUnlocked: Boolean = false
)

/** The content screen of the chosen list: categories, items and details of each kind. */
data class ContentCategoriesState(
    val listId: String,
    val listTitle: String,
    val sourceName: String,
    val liveCategoryTree: List<XtreamCategory> = emptyList(),
    val movieCategoryTree: List<XtreamCategory> = emptyList(),
    val seriesCategoryTree: List<XtreamCategory> = emptyList(),
    val isLiveLoading: Boolean = false,
    val isVodLoading: Boolean = false,
    val isSeriesLoading: Boolean = false,
    val isVodHierarchyBuilding: Boolean = false,
    val isVodCountsLoading: Boolean = false,
    val isRefreshingOnlyCategories: Boolean = false,
    val allLiveStreams: List<LiveStreamChannel>? = null,
    val allLiveCategories: List<XtreamCategory>? = null,
    val liveError: String? = null,
    val vodError: String? = null,
    val seriesError: String? = null,
    val selectedLiveCategoryId: String? = null,
    val selectedVodCategoryId: String? = null,
    val selectedSeriesCategoryId: String? = null,
    val liveStreamsState: LiveStreamsState? = null,
    val shortEpgStates: Map<String, ShortEpgState> = emptyMap(),
    val vodStreamsState: VodStreamsState? = null,
    val vodDetailsState: VodDetailsState? = null,
    val seriesState: SeriesState? = null,
    val seriesDetailsState: SeriesDetailsState? = null,
    val searchQuery: String = "",
    val vodSearchResults: List<VodMovie> = emptyList(),
    val seriesSearchResults: List<SeriesItem> = emptyList(),
    val isSearchLoading: Boolean = false,
    val favoriteIds: Set<String> = emptySet(),
    val currentTab: AppMobileNavSection = AppMobileNavSection.HOME
)

/** Channels of one live category. */
data class LiveStreamsState(
    val categoryId: String,
    val categoryName: String,
    val channels: List<LiveStreamChannel> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)

/** Live channel search of the chosen list (see LiveSearchController). */
data class LiveSearchUiState(
    val listId: String? = null,
    val query: String = "",
    val results: List<LiveStreamChannel> = emptyList(),
    val isLoading: Boolean = false,
    val hasCache: Boolean = false,
    val message: String? = null
)
