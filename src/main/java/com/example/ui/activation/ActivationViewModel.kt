/*
 * Holds the whole app's screen state in one MutableStateFlow of ActivationUiState, and this class
 * changes it only through update with copy, so each screen reads one consistent snapshot from
 * uiState. The init block runs resolveStartupRoute, which loads the device credentials, refreshes
 * the device's lists and then routes to activation or My lists. selectList then opens a list's
 * content and starts the category, favorites, parental and continue-watching loads as separate
 * coroutines. Each loader sets a loading flag, fetches (network calls on Dispatchers.IO), maps the
 * result type to a state and writes it back through updateContent, which drops the write once
 * another list is open; per-category and per-item checks drop late answers within the same list.
 * Search catalogs, recent items and the pairing watcher live in plain fields of the view model
 * rather than in the state, and the player builds stream URLs from the current list's dns,
 * username and password.
 */
package com.example.ui.activation

import android.app.Application
import android.os.SystemClock
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.example.data.local.AppSettingsManager
import com.example.data.local.entity.SeriesProgressEntity
import com.example.data.remote.PairingDeviceStatus
import com.example.data.repository.DeviceRepository
import com.example.data.repository.fetchAllLiveStreamsForSearchOnline
import com.example.data.repository.fetchAllSeriesForSearchOnline
import com.example.data.repository.fetchAllVodStreamsForSearchOnline
import com.example.data.repository.fetchCategoriesOnline
import com.example.data.repository.fetchLiveStreamsForCategoryOnline
import com.example.data.repository.fetchSeriesDetailsOnline
import com.example.data.repository.fetchSeriesForCategoryOnline
import com.example.data.repository.fetchVodDetailsOnline
import com.example.data.repository.fetchVodStreamsForCategoryOnline
import com.example.domain.model.ActivationStatus
import com.example.domain.model.CategoryLoadResult
import com.example.domain.model.CategoryType
import com.example.domain.model.ConnectionTestDialogState
import com.example.domain.model.ContentType
import com.example.domain.model.DeviceListModel
import com.example.domain.model.EpisodeItem
import com.example.domain.model.LiveStreamChannel
import com.example.domain.model.LiveStreamsLoadResult
import com.example.domain.model.SeriesDetailsLoadResult
import com.example.domain.model.SeriesDetailsState
import com.example.domain.model.SeriesItem
import com.example.domain.model.SeriesLoadResult
import com.example.domain.model.SeriesState
import com.example.domain.model.ShortEpgFetchResult
import com.example.domain.model.ShortEpgState
import com.example.domain.model.VIRTUAL_FAVORITES_CATEGORY_ID
import com.example.domain.model.VodDetailsLoadResult
import com.example.domain.model.VodDetailsState
import com.example.domain.model.VodMovie
import com.example.domain.model.VodStreamsLoadResult
import com.example.domain.model.VodStreamsState
import com.example.domain.model.XtreamAuthResult
import com.example.domain.model.XtreamCategory
import com.example.domain.model.createFavoritesCategory
import com.example.domain.model.getNextEpisode
import com.example.ui.categories.AppMobileNavSection
import com.example.ui.player.LivePlayerState
import com.example.util.ParentalControlManager
import com.example.util.SearchUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The one view model of the app (MainActivity gets it by viewModels()): startup route, activation
 * and pairing, the device's lists, the chosen list's content, search, favorites, parental control
 * and the player.
 */
class ActivationViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Created from the application, so it lives as long as the view model. Network fetches through
     * it are wrapped in withContext(Dispatchers.IO), while the favorites, progress and protection
     * reads are called straight from viewModelScope.
     */
    internal val repository = DeviceRepository(application)

    /**
     * Internal, so other code in the module can reach it. Every write in this class goes through
     * update, which may run its lambda more than once under contention, so the lambdas here only
     * build copies and have no side effects.
     */
    internal val _uiState = MutableStateFlow(ActivationUiState())
    val uiState: StateFlow<ActivationUiState> = _uiState.asStateFlow()

    /** Manual protections of the current list, keyed "${listId}_CATEGORY_${type}_${categoryId}". */
    internal val _manualProtectionsCache = MutableStateFlow<Set<String>>(emptySet())

    /**
     * Given viewModelScope and a fetchCatalog lambda that loads all channels of the list passed in
     * on the IO dispatcher. selectList resets it whenever a different list is opened.
     */
    private val liveSearchController = LiveSearchController(
        viewModelScope,
        fetchCatalog = { withContext(Dispatchers.IO) { repository.fetchAllLiveStreamsForSearchOnline(it) } }
    )
    /**
     * Exposed as the controller's own flow rather than copied into ActivationUiState, so live
     * search results change without touching uiState.
     */
    val liveSearchState: StateFlow<LiveSearchUiState> = liveSearchController.state

    /**
     * Uses the repository's pairing client. requestPairingQrCode drives it, and pairingWatchJob
     * waits on its state.
     */
    private val pairingController = PairingController(viewModelScope, repository.pairingApiClient)
    val pairingState: StateFlow<PairingUiState> = pairingController.state
    /**
     * The one coroutine that waits for a token, starts polling and reacts to ACTIVE. It is
     * cancelled before a new one starts and by stopPairingSession, so at most one watcher runs.
     */
    private var pairingWatchJob: Job? = null

    // Full VOD / series catalogs of one list, loaded on the first valid search (listId to items).
    private var vodSearchCatalog: Pair<String, List<VodMovie>>? = null
    /**
     * Same shape as vodSearchCatalog, with the list id first, so a catalog cached for another list
     * is ignored and fetched again rather than reused.
     */
    private var seriesSearchCatalog: Pair<String, List<SeriesItem>>? = null
    /**
     * The running VOD and series search. search cancels it before starting another, so only the
     * job of the latest query can finish.
     */
    private var searchJob: Job? = null

    // Items opened in this session, per list.
    private val recentItemsByList = mutableMapOf<String, List<HomeRecentItem>>()

    /**
     * Runs at construction. The state starts with isResolvingStartupRoute true, so the UI can wait
     * until this coroutine clears it.
     */
    init {
        viewModelScope.launch { resolveStartupRoute() }
    }

    // ── Startup / activation / lists ─────────────────────────────────────────────────────────

    private suspend fun resolveStartupRoute() {
        try {
            // Any exception here skips straight to the catch, and the section stays at its
            // default, ACTIVATION.
            val creds = repository.getOrCreateDeviceCredentials()
            _uiState.update {
                it.copy(deviceId = creds.deviceId, deviceKey = creds.key, deviceStatus = creds.status)
            }
            // A device already active opens My lists at once; the lists call below refreshes them.
            if (creds.status == ActivationStatus.ACTIVE) {
                // Clearing the flag here lets My lists appear before the list refresh below
                // completes. The finally block clears it again, which changes nothing.
                _uiState.update { it.copy(currentSection = AppScreenSection.MY_LISTS, isResolvingStartupRoute = false) }
            }
            // Routing runs after the refresh, so it reads whatever deviceStatus the refresh leaves
            // in the state rather than the startup credentials alone.
            runRefreshDeviceLists(creds.deviceId, creds.key, SystemClock.elapsedRealtime(), isFromHome = false)
            routeByDeviceStatus()
        } catch (e: Exception) {
            Log.e("LCPlayer_Admin", "[STARTUP_ERROR] Falha ao resolver rota inicial", e)
            // The failure is shown through lastCoreStatusMessage. e.message may be null, hence the
            // fallback text.
            _uiState.update {
                it.copy(isLoading = false, lastCoreStatusMessage = "Erro ao iniciar: ${e.message ?: "falha desconhecida"}")
            }
        } finally {
            // In finally, so the startup flag ends on success, on failure and on cancellation
            // alike.
            _uiState.update { it.copy(isResolvingStartupRoute = false) }
        }
    }

    /** An active device leaves the activation screen for My lists; any other status goes back to it. */
    private fun routeByDeviceStatus() {
        _uiState.update {
            // Example: ACTIVE while on ACTIVATION moves to MY_LISTS, and ACTIVE while on
            // CONTENT_CATEGORIES stays put. Any other status, such as WAITING_ACTIVATION, sends
            // even the player screen back to ACTIVATION.
            when {
                it.deviceStatus != ActivationStatus.ACTIVE -> it.copy(currentSection = AppScreenSection.ACTIVATION)
                it.currentSection == AppScreenSection.ACTIVATION -> it.copy(currentSection = AppScreenSection.MY_LISTS)
                else -> it
            }
        }
    }

    fun refreshDeviceLists() {
        viewModelScope.launch {
            // The state is read once at launch. isFromHome is true only when the refresh starts
            // while a list's content screen is open.
            val state = _uiState.value
            try {
                runRefreshDeviceLists(
                    state.deviceId,
                    state.deviceKey,
                    SystemClock.elapsedRealtime(),
                    isFromHome = state.currentSection == AppScreenSection.CONTENT_CATEGORIES
                )
            } catch (e: Exception) {
                Log.e("LCPlayer_Admin", "[REFRESH_LISTS_ERROR] Exceção ao atualizar listas", e)
                // Clears the loading flag so the screen does not stay busy, and shows the error as
                // the sync message.
                _uiState.update { it.copy(isLoading = false, lastSyncMessage = "Erro ao atualizar: ${e.message}") }
            }
            // Outside the try, so routing also happens after a failed refresh.
            routeByDeviceStatus()
        }
    }

    /**
     * Same behaviour as requestSettingsPairingQrCode: both delegate to requestPairingQrCode.
     */
    fun requestActivationPairingQrCode() = requestPairingQrCode()

    fun requestSettingsPairingQrCode() = requestPairingQrCode()

    /** Asks for a pairing token, polls the device status, and refreshes the lists once it is ACTIVE. */
    private fun requestPairingQrCode() {
        viewModelScope.launch {
            // Fetched from the repository instead of read from uiState, so a blank deviceId left
            // by a failed startup is not used.
            val creds = try {
                repository.getOrCreateDeviceCredentials()
            } catch (e: Exception) {
                Log.e("LCPlayer_Admin", "[PAIRING_ERROR] Credenciais indisponíveis", e)
                // Without credentials no token is requested and no watcher starts.
                return@launch
            }
            // The platform string is chosen by isTvDevice on the application context.
            val platform = if (isTvDevice(getApplication())) "android_tv" else "android"
            // The install id is read on the IO dispatcher before the token request.
            val installId = withContext(Dispatchers.IO) { repository.getInstallId() }
            pairingController.requestToken(creds.deviceId, creds.key, platform, installId)
            // Cancels an earlier watcher, so two watchers cannot both react to ACTIVE and refresh
            // the lists twice.
            pairingWatchJob?.cancel()
            // Launched inside the outer coroutine, so it is its child within viewModelScope and is
            // cancelled when the view model is cleared.
            pairingWatchJob = launch {
                // first suspends until a state with isLoading false appears. If requestToken has
                // already finished, the current state matches at once. Without a valid token the
                // watcher ends without polling.
                if (!pairingController.state.first { !it.isLoading }.hasValidToken) return@launch
                pairingController.startPolling(creds.deviceId, creds.key)
                // Waits with no timeout until the pairing status turns ACTIVE. stopPairingSession
                // or a new request cancels this wait.
                pairingController.state.first { it.deviceStatus == PairingDeviceStatus.ACTIVE }
                // refreshDeviceLists launches its own coroutine and ends by routing, which moves a
                // newly activated device off the activation screen.
                refreshDeviceLists()
            }
        }
    }

    fun stopPairingSession() {
        // The null case is handled by the safe call, so calling this with no session running only
        // repeats the controller stop.
        pairingWatchJob?.cancel()
        pairingWatchJob = null
        pairingController.stop()
    }

    fun selectList(list: DeviceListModel) {
        // Only a different list clears the search caches. Selecting the same list again keeps
        // them, while the content state below is rebuilt in both cases.
        if (_uiState.value.contentCategoriesState?.listId != list.id) {
            liveSearchController.reset()
            resetVodSearchCatalog()
            resetSeriesSearchCatalog()
        }
        // Replaces the content state wholesale, so the selections, details, search results and
        // favorites of an earlier visit are dropped, and all three loading flags start true.
        _uiState.update {
            it.copy(
                selectedListId = list.id,
                currentSection = AppScreenSection.CONTENT_CATEGORIES,
                contentCategoriesState = ContentCategoriesState(
                    listId = list.id,
                    listTitle = list.title,
                    sourceName = list.sourceName,
                    isLiveLoading = true,
                    isVodLoading = true,
                    isSeriesLoading = true
                ),
                homeRecentItems = recentItemsByList[list.id].orEmpty()
            )
        }
        // The three category loads run as separate coroutines and may finish in any order; each
        // writes only its own tree, flag and error.
        fetchCategoriesForList(list, CategoryType.LIVE)
        fetchCategoriesForList(list, CategoryType.VOD)
        fetchCategoriesForList(list, CategoryType.SERIES)
        // Favorites, parental protections and continue watching load in parallel with the
        // categories; each reads the list id from the state just set.
        loadFavoriteIds(list.id)
        updateManualProtectionsCache()
        refreshHomeContinueWatching()
    }

    fun openMyLists() {
        _uiState.update {
            // Clearing contentCategoriesState makes any load still in flight drop its result,
            // because updateContent then finds no content state.
            it.copy(currentSection = AppScreenSection.MY_LISTS, contentCategoriesState = null, livePlayerState = null)
        }
    }

    fun testListConnection(list: DeviceListModel) {
        viewModelScope.launch {
            // Any exception becomes a NetworkError result, so the dialog always opens with some
            // result to show.
            val result = try {
                repository.testListConnection(list)
            } catch (e: Exception) {
                XtreamAuthResult.NetworkError("Falha ao testar conexão: ${e.message}")
            }
            _uiState.update { it.copy(connectionTestDialog = ConnectionTestDialogState(list.title, result)) }
        }
    }

    fun dismissConnectionTest() {
        _uiState.update { it.copy(connectionTestDialog = null) }
    }

    // ── Content ──────────────────────────────────────────────────────────────────────────────

    private fun currentList(): DeviceListModel? {
        val listId = _uiState.value.contentCategoriesState?.listId ?: return null
        // Looks the list up by id in savedLists. It returns null when no content is open or the
        // list is no longer saved, and every action that calls it then does nothing.
        return _uiState.value.savedLists.find { it.id == listId }
    }

    /** Changes the content state only while it still belongs to listId. */
    private fun updateContent(listId: String, change: (ContentCategoriesState) -> ContentCategoriesState) {
        _uiState.update { state ->
            val content = state.contentCategoriesState
            // Example: a category load for list A that finishes after list B was opened finds
            // listId B and leaves the state unchanged. The check runs inside update, against the
            // state current at write time.
            if (content == null || content.listId != listId) state else state.copy(contentCategoriesState = change(content))
        }
    }

    /** The content screen's tab, kept here so that closing the player comes back to it. */
    fun selectContentTab(tab: AppMobileNavSection) {
        // Does nothing when no content screen is open.
        val listId = _uiState.value.contentCategoriesState?.listId ?: return
        updateContent(listId) { it.copy(currentTab = tab) }
    }

    fun fetchCategoriesForList(list: DeviceListModel, type: CategoryType) {
        // Sets the flag and clears the old error before launching, so a retry shows loading rather
        // than the previous error.
        updateContent(list.id) {
            when (type) {
                CategoryType.LIVE -> it.copy(isLiveLoading = true, liveError = null)
                CategoryType.VOD -> it.copy(isVodLoading = true, vodError = null)
                CategoryType.SERIES -> it.copy(isSeriesLoading = true, seriesError = null)
            }
        }
        viewModelScope.launch {
            val result = try {
                withContext(Dispatchers.IO) { repository.fetchCategoriesOnline(list, type) }
            } catch (e: Exception) {
                // Exceptions become a NetworkError carrying the type, so the mapping below covers
                // every outcome.
                CategoryLoadResult.NetworkError("Erro ao carregar categorias: ${e.message}", type)
            }
            // categories stays empty for every result except Success.
            val categories = (result as? CategoryLoadResult.Success)?.categories.orEmpty()
            // The favorites category goes first, and only on success. Example: a server that
            // returns 12 categories gives a tree of 13 with favorites at index 0, while any error
            // gives an empty tree.
            val tree = if (result is CategoryLoadResult.Success) listOf(createFavoritesCategory(type)) + categories else emptyList()
            // Empty counts as an error here: its message is shown and the tree stays empty.
            val error = when (result) {
                is CategoryLoadResult.Success -> null
                is CategoryLoadResult.Empty -> result.displayMessage
                is CategoryLoadResult.Error -> result.displayMessage
                is CategoryLoadResult.AuthError -> result.displayMessage
                is CategoryLoadResult.NetworkError -> result.displayMessage
                is CategoryLoadResult.ParseError -> result.displayMessage
            }
            updateContent(list.id) {
                when (type) {
                    // Only the live branch also keeps the raw category list, without the favorites
                    // entry, in allLiveCategories.
                    CategoryType.LIVE -> it.copy(
                        liveCategoryTree = tree, allLiveCategories = categories, isLiveLoading = false, liveError = error
                    )
                    CategoryType.VOD -> it.copy(movieCategoryTree = tree, isVodLoading = false, vodError = error)
                    CategoryType.SERIES -> it.copy(seriesCategoryTree = tree, isSeriesLoading = false, seriesError = error)
                }
            }
        }
    }

    fun selectLiveCategory(category: XtreamCategory) {
        val list = currentList() ?: return
        // The loading state replaces the channels of the previously chosen category before the
        // fetch starts.
        updateContent(list.id) {
            it.copy(
                selectedLiveCategoryId = category.categoryId,
                liveStreamsState = LiveStreamsState(category.categoryId, category.categoryName, isLoading = true)
            )
        }
        viewModelScope.launch {
            val result = try {
                // The virtual favorites category has no list of its own on the server; it filters
                // the full channel list by the saved favorite ids.
                if (category.categoryId == VIRTUAL_FAVORITES_CATEGORY_ID) {
                    val ids = favoriteContentIds(list.id, CategoryType.LIVE)
                    // A full fetch that fails is passed on unchanged, so its own message is shown.
                    when (val all = allLiveStreams(list)) {
                        is LiveStreamsLoadResult.Success -> all.channels.filter { it.streamId in ids }.let {
                            // No matching channel gives Empty with its own message rather than an
                            // empty Success.
                            if (it.isEmpty()) LiveStreamsLoadResult.Empty("Nenhum canal favorito.", category.categoryId)
                            else LiveStreamsLoadResult.Success(it, category.categoryId)
                        }
                        else -> all
                    }
                } else {
                    withContext(Dispatchers.IO) { repository.fetchLiveStreamsForCategoryOnline(list, category) }
                }
            } catch (e: Exception) {
                // The exception text is wrapped into a NetworkError for the selected category, so
                // the mapping below handles it like a failed fetch.
                LiveStreamsLoadResult.NetworkError("Erro ao carregar canais: ${e.message}", category.categoryId)
            }
            val streamsState = when (result) {
                is LiveStreamsLoadResult.Success -> LiveStreamsState(category.categoryId, category.categoryName, result.channels)
                is LiveStreamsLoadResult.Empty -> liveErrorState(category, result.displayMessage)
                is LiveStreamsLoadResult.AuthError -> liveErrorState(category, result.displayMessage)
                is LiveStreamsLoadResult.NetworkError -> liveErrorState(category, result.displayMessage)
                is LiveStreamsLoadResult.Error -> liveErrorState(category, result.displayMessage)
            }
            updateContent(list.id) {
                // Written only if the same category is still selected. Example: picking A and then
                // B, if A's answer arrives after B was chosen, selectedLiveCategoryId is B and A's
                // channels are discarded.
                if (it.selectedLiveCategoryId != category.categoryId) it else it.copy(liveStreamsState = streamsState)
            }
        }
    }

    /**
     * All error kinds share one shape: no channels, loading off, and the message.
     */
    private fun liveErrorState(category: XtreamCategory, message: String) =
        LiveStreamsState(category.categoryId, category.categoryName, errorMessage = message)

    /** All channels of the list, fetched once and kept in allLiveStreams. */
    private suspend fun allLiveStreams(list: DeviceListModel): LiveStreamsLoadResult {
        // The cache lives in the content state, which selectList rebuilds with allLiveStreams
        // null, so a cached list belongs to the content currently open. The Success built here
        // carries an empty category id.
        _uiState.value.contentCategoriesState?.allLiveStreams?.let { return LiveStreamsLoadResult.Success(it, "") }
        val result = withContext(Dispatchers.IO) { repository.fetchAllLiveStreamsForSearchOnline(list) }
        // Only a success is cached; after a failure the next call fetches again.
        if (result is LiveStreamsLoadResult.Success) updateContent(list.id) { it.copy(allLiveStreams = result.channels) }
        return result
    }

    fun selectVodCategory(category: XtreamCategory) {
        val list = currentList() ?: return
        updateContent(list.id) {
            it.copy(
                selectedVodCategoryId = category.categoryId,
                vodStreamsState = VodStreamsState(category.categoryId, category.categoryName, isLoading = true)
            )
        }
        viewModelScope.launch {
            val result = try {
                if (category.categoryId == VIRTUAL_FAVORITES_CATEGORY_ID) {
                    val ids = favoriteContentIds(list.id, CategoryType.VOD)
                    // vodCatalog is shared with search, so opening VOD favorites fills the search
                    // catalog and the other way round. A failed catalog fetch yields an empty
                    // list, which shows up here as no favorites.
                    val movies = vodCatalog(list).filter { it.streamId in ids }
                    if (movies.isEmpty()) VodStreamsLoadResult.Empty("Nenhum filme favorito.", category.categoryId, "")
                    else VodStreamsLoadResult.Success(movies, category.categoryId, "")
                } else {
                    withContext(Dispatchers.IO) { repository.fetchVodStreamsForCategoryOnline(list, category) }
                }
            } catch (e: Exception) {
                VodStreamsLoadResult.NetworkError("Erro ao carregar filmes: ${e.message}", category.categoryId)
            }
            // base has no movies and no error, and each branch fills in one of them. Only Success
            // and Empty report the filter strategy used.
            val base = VodStreamsState(category.categoryId, category.categoryName)
            val vodState = when (result) {
                is VodStreamsLoadResult.Success -> base.copy(movies = result.movies, strategyUsed = result.filterStrategyUsed)
                is VodStreamsLoadResult.Empty -> base.copy(errorMessage = result.displayMessage, strategyUsed = result.filterStrategyUsed)
                is VodStreamsLoadResult.Error -> base.copy(errorMessage = result.displayMessage)
                is VodStreamsLoadResult.NetworkError -> base.copy(errorMessage = result.displayMessage)
                is VodStreamsLoadResult.AuthError -> base.copy(errorMessage = result.displayMessage)
            }
            updateContent(list.id) {
                // Dropped when another VOD category was chosen meanwhile, the same guard as for
                // live channels.
                if (it.selectedVodCategoryId != category.categoryId) it else it.copy(vodStreamsState = vodState)
            }
        }
    }

    fun selectSeriesCategory(category: XtreamCategory) {
        val list = currentList() ?: return
        updateContent(list.id) {
            it.copy(
                selectedSeriesCategoryId = category.categoryId,
                seriesState = SeriesState(category.categoryId, category.categoryName, isLoading = true)
            )
        }
        viewModelScope.launch {
            val result = try {
                if (category.categoryId == VIRTUAL_FAVORITES_CATEGORY_ID) {
                    val ids = favoriteContentIds(list.id, CategoryType.SERIES)
                    // Series are matched by seriesId, where movies and channels use streamId.
                    val series = seriesCatalog(list).filter { it.seriesId in ids }
                    if (series.isEmpty()) SeriesLoadResult.Empty("Nenhuma série favorita.", category.categoryId, "")
                    else SeriesLoadResult.Success(series, category.categoryId, "")
                } else {
                    withContext(Dispatchers.IO) { repository.fetchSeriesForCategoryOnline(list, category) }
                }
            } catch (e: Exception) {
                SeriesLoadResult.NetworkError("Erro ao carregar séries: ${e.message}", category.categoryId)
            }
            val base = SeriesState(category.categoryId, category.categoryName)
            // Same mapping as for VOD: Success fills seriesList, and every other result fills
            // errorMessage.
            val seriesState = when (result) {
                is SeriesLoadResult.Success -> base.copy(seriesList = result.series, strategyUsed = result.filterStrategyUsed)
                is SeriesLoadResult.Empty -> base.copy(errorMessage = result.displayMessage, strategyUsed = result.filterStrategyUsed)
                is SeriesLoadResult.NetworkError -> base.copy(errorMessage = result.displayMessage)
                is SeriesLoadResult.AuthError -> base.copy(errorMessage = result.displayMessage)
                is SeriesLoadResult.Error -> base.copy(errorMessage = result.displayMessage)
            }
            updateContent(list.id) {
                // Dropped when another series category was chosen meanwhile.
                if (it.selectedSeriesCategoryId != category.categoryId) it else it.copy(seriesState = seriesState)
            }
        }
    }

    fun loadShortEpg(channel: LiveStreamChannel) {
        val list = currentList() ?: return
        val streamId = channel.streamId
        // Each channel has its own entry, keyed by stream id, so EPG loads for several channels
        // can run at once without overwriting each other.
        updateContent(list.id) { it.copy(shortEpgStates = it.shortEpgStates + (streamId to ShortEpgState(streamId, isLoading = true))) }
        viewModelScope.launch {
            val result = try {
                withContext(Dispatchers.IO) {
                    // Calls the EPG client directly with the list's dns and credentials, outside
                    // the repository's fetch helpers.
                    repository.xtreamEpgClient.fetchShortEpg(list.dns, list.username, list.password, streamId)
                }
            } catch (e: Exception) {
                // The exception text is not kept; the state shows a fixed message.
                ShortEpgFetchResult.Error(streamId, "Erro ao carregar EPG")
            }
            val epgState = when (result) {
                is ShortEpgFetchResult.Success -> ShortEpgState(streamId, result.currentProgram, result.nextProgram)
                is ShortEpgFetchResult.Error -> ShortEpgState(streamId, hasError = true, errorMessage = result.message)
            }
            // Overwrites this stream's entry with the final state; the map addition keeps the
            // entries of the other channels.
            updateContent(list.id) { it.copy(shortEpgStates = it.shortEpgStates + (streamId to epgState)) }
        }
    }

    fun openVodDetails(movie: VodMovie) {
        val list = currentList() ?: return
        // Shows the movie's summary at once with isLoading set; the fetch fills in the details.
        updateContent(list.id) { it.copy(vodDetailsState = VodDetailsState(movie, isLoading = true)) }
        // Recorded as recent before the details load, so the movie appears on the home row even if
        // the fetch fails.
        recordRecent(CategoryType.VOD, movie.streamId, movie.name, movie.streamIcon, movie.categoryId)
        viewModelScope.launch {
            val result = try {
                withContext(Dispatchers.IO) { repository.fetchVodDetailsOnline(list, movie.streamId) }
            } catch (e: Exception) {
                VodDetailsLoadResult.Error("Erro ao carregar detalhes: ${e.message}")
            }
            updateContent(list.id) {
                // Dropped if another movie's details were opened meanwhile, or if the panel was
                // closed and vodDetailsState is null.
                if (it.vodDetailsState?.movie?.streamId != movie.streamId) it
                else it.copy(
                    vodDetailsState = when (result) {
                        is VodDetailsLoadResult.Success -> VodDetailsState(movie, details = result.details)
                        is VodDetailsLoadResult.Error -> VodDetailsState(movie, errorMessage = result.displayMessage)
                    }
                )
            }
        }
    }

    fun closeVodDetails() {
        // A details fetch still running then finds vodDetailsState null and discards its result.
        _uiState.value.contentCategoriesState?.let { content -> updateContent(content.listId) { it.copy(vodDetailsState = null) } }
    }

    fun openSeriesDetails(series: SeriesItem) {
        val list = currentList() ?: return
        // The series summary shows at once with isLoading set, and it is recorded as recent before
        // the fetch, as for movies.
        updateContent(list.id) { it.copy(seriesDetailsState = SeriesDetailsState(series, isLoading = true)) }
        recordRecent(CategoryType.SERIES, series.seriesId, series.name, series.cover, series.categoryId)
        viewModelScope.launch {
            val result = try {
                withContext(Dispatchers.IO) { repository.fetchSeriesDetailsOnline(list, series.seriesId) }
            } catch (e: Exception) {
                SeriesDetailsLoadResult.Error("Erro ao carregar detalhes: ${e.message}")
            }
            // A failed progress read is logged and treated as no progress, so the details still
            // show.
            val progress = try {
                repository.getSeriesProgress(list.id, series.seriesId)
            } catch (e: Exception) {
                Log.w("LCPlayer_Content", "Falha ao ler progresso da série ${series.seriesId}: ${e.message}")
                emptyList()
            }
            updateContent(list.id) {
                // Same guard as for movies: the result is dropped if other series details are open
                // or the panel was closed.
                if (it.seriesDetailsState?.seriesItem?.seriesId != series.seriesId) it
                else it.copy(
                    seriesDetailsState = when (result) {
                        is SeriesDetailsLoadResult.Success ->
                            SeriesDetailsState(series, details = result.details, savedProgressList = progress)
                        is SeriesDetailsLoadResult.Error ->
                            SeriesDetailsState(series, errorMessage = result.displayMessage, savedProgressList = progress)
                    }
                )
            }
        }
    }

    fun closeSeriesDetails() {
        _uiState.value.contentCategoriesState?.let { content -> updateContent(content.listId) { it.copy(seriesDetailsState = null) } }
    }

    fun selectSeason(seasonNum: Int) {
        // When no series details are open, seriesDetailsState stays null, so nothing changes.
        _uiState.value.contentCategoriesState?.let { content ->
            updateContent(content.listId) { it.copy(seriesDetailsState = it.seriesDetailsState?.copy(selectedSeasonNum = seasonNum)) }
        }
    }

    fun refreshHomeContinueWatching() {
        // Falls back to selectedListId when no content is open, as after openMyLists, which clears
        // the content but keeps the selected id. With neither, nothing loads.
        val listId = _uiState.value.contentCategoriesState?.listId ?: _uiState.value.selectedListId ?: return
        viewModelScope.launch {
            val items = try {
                // A row with no contentType is treated as SERIES, and a row with no contentId uses
                // its seriesId. progressFraction is position over duration clamped to 0..1: 30 000
                // of 120 000 ms gives 0.25, and a zero duration gives 0 rather than a division by
                // zero.
                repository.getContinueWatching(listId).map { progress ->
                    HomeContinueItem(
                        progressKey = progress.progressKey,
                        contentType = progress.contentType ?: CategoryType.SERIES.name,
                        contentId = progress.contentId ?: progress.seriesId,
                        title = progress.contentTitle.orEmpty(),
                        imageUrl = progress.contentImage,
                        episodeId = progress.episodeId,
                        seriesId = progress.seriesId,
                        seasonNum = progress.seasonNum,
                        episodeNum = progress.episodeNum,
                        positionMs = progress.positionMs,
                        durationMs = progress.durationMs,
                        progressFraction = if (progress.durationMs > 0L) {
                            (progress.positionMs.toFloat() / progress.durationMs).coerceIn(0f, 1f)
                        } else 0f
                    )
                }
            } catch (e: Exception) {
                Log.w("LCPlayer_Content", "Falha ao carregar Continuar assistindo: ${e.message}")
                // A failed read keeps the previous home items, since the update below is skipped.
                return@launch
            }
            _uiState.update {
                // Recent items are read again from the in-memory map of the same list, so both
                // home rows refer to listId.
                it.copy(homeContinueItems = items, homeRecentItems = recentItemsByList[listId].orEmpty())
            }
        }
    }

    /** Keeps one entry per item of the list, newest first. */
    private fun recordRecent(type: CategoryType, contentId: String, title: String, imageUrl: String?, categoryId: String) {
        // Nothing is recorded while no content is open.
        val listId = _uiState.value.contentCategoriesState?.listId ?: return
        // The timestamp comes from the wall clock, and the sort below orders by it.
        val item = HomeRecentItem(type.name, contentId, title, imageUrl, System.currentTimeMillis(), categoryId)
        // Example: opening movie 7 while the list holds [series 3, movie 7] removes the old movie
        // 7 entry and gives [movie 7, series 3]. The same id under another type stays as a
        // separate entry.
        val items = (listOf(item) + recentItemsByList[listId].orEmpty()
            .filterNot { it.contentType == item.contentType && it.contentId == item.contentId })
            .sortedWith(HomeRecentTimestampDescending())
        recentItemsByList[listId] = items
        _uiState.update { it.copy(homeRecentItems = items) }
    }

    // ── Search ───────────────────────────────────────────────────────────────────────────────

    fun search(query: String) {
        val list = currentList() ?: return
        // Live search receives every query, including short ones; the length rule below applies
        // only to VOD and series.
        liveSearchController.search(list, query)
        // Cancelling first stops an earlier catalog load or filter even when the new query is too
        // short to search.
        searchJob?.cancel()
        // Fewer than two characters after trimming clears the results: " a " trims to "a" and
        // clears, while "ab" searches. The untrimmed query is still stored, so the field shows
        // what was typed.
        if (query.trim().length < 2) {
            updateContent(list.id) {
                it.copy(searchQuery = query, vodSearchResults = emptyList(), seriesSearchResults = emptyList(), isSearchLoading = false)
            }
            return
        }
        updateContent(list.id) { it.copy(searchQuery = query, isSearchLoading = true) }
        // Both catalogs load once per list and are then filtered in memory; the first search of a
        // list waits for the two fetches one after the other.
        searchJob = viewModelScope.launch {
            val movies = vodCatalog(list).filter { SearchUtils.matchesSearchQuery(it.name, query) }
            val series = seriesCatalog(list).filter { SearchUtils.matchesSearchQuery(it.name, query) }
            updateContent(list.id) {
                // Results are kept only if searchQuery still equals this query, so a later query's
                // results are never replaced by an earlier one's.
                if (it.searchQuery != query) it
                else it.copy(vodSearchResults = movies, seriesSearchResults = series, isSearchLoading = false)
            }
        }
    }

    /** The list's movies, fetched once per list; a failed fetch gives none and is retried next time. */
    private suspend fun vodCatalog(list: DeviceListModel): List<VodMovie> {
        // A hit only when the cached pair's list id matches the list asked for.
        vodSearchCatalog?.takeIf { it.first == list.id }?.let { return it.second }
        val result = try {
            withContext(Dispatchers.IO) { repository.fetchAllVodStreamsForSearchOnline(list) }
        } catch (e: Exception) {
            Log.w("LCPlayer_Search", "Falha ao carregar catálogo de filmes: ${e.message}")
            // An exception becomes null, which fails the Success check below like any other
            // unsuccessful result.
            null
        }
        if (result !is VodStreamsLoadResult.Success) return emptyList()
        // Replacing the pair keeps at most one list's movies in memory.
        vodSearchCatalog = list.id to result.movies
        return result.movies
    }

    private suspend fun seriesCatalog(list: DeviceListModel): List<SeriesItem> {
        // Same rules as vodCatalog, for series: one list cached, failures not cached, and an empty
        // list when the fetch fails.
        seriesSearchCatalog?.takeIf { it.first == list.id }?.let { return it.second }
        val result = try {
            withContext(Dispatchers.IO) { repository.fetchAllSeriesForSearchOnline(list) }
        } catch (e: Exception) {
            Log.w("LCPlayer_Search", "Falha ao carregar catálogo de séries: ${e.message}")
            null
        }
        if (result !is SeriesLoadResult.Success) return emptyList()
        seriesSearchCatalog = list.id to result.series
        return result.series
    }

    fun resetVodSearchCatalog() {
        // selectList calls this on a list change; the next vodCatalog call then fetches again.
        vodSearchCatalog = null
    }

    fun resetSeriesSearchCatalog() {
        // selectList calls this on a list change; the next seriesCatalog call then fetches again.
        seriesSearchCatalog = null
    }

    // ── Favorites ────────────────────────────────────────────────────────────────────────────

    private suspend fun favoriteContentIds(listId: String, type: CategoryType): Set<String> =
        repository.getFavorites(listId, type.name).map { it.contentId }.toSet()

    /** Loading and toggling take turns, so a load read before a toggle can't overwrite it. */
    private val favoritesMutex = Mutex()

    private fun loadFavoriteIds(listId: String) {
        viewModelScope.launch {
            favoritesMutex.withLock {
                val ids = try {
                    // Keys are the type name, an underscore and the content id, across every
                    // CategoryType, matching the key toggleFavorite tests: movie 42 becomes
                    // VOD_42.
                    CategoryType.entries.flatMap { type -> favoriteContentIds(listId, type).map { "${type.name}_$it" } }.toSet()
                } catch (e: Exception) {
                    Log.w("LCPlayer_Content", "Falha ao carregar favoritos: ${e.message}")
                    // A failed read keeps the previous favoriteIds. withLock still releases the
                    // mutex on this early return.
                    return@launch
                }
                // Written under the lock, and only into the same list's content.
                updateContent(listId) { it.copy(favoriteIds = ids) }
            }
        }
    }

    fun toggleFavorite(type: CategoryType, contentId: String) {
        val content = _uiState.value.contentCategoriesState ?: return
        val key = "${type.name}_$contentId"
        // Read once at call time, before the lock is taken; both the stored change and the set
        // update below follow this snapshot.
        val isFavorite = key in content.favoriteIds
        viewModelScope.launch {
            favoritesMutex.withLock {
                try {
                    // The store is written first; the in-memory set changes only after that write
                    // succeeds.
                    if (isFavorite) repository.removeFavorite(content.listId, type.name, contentId)
                    else repository.addFavorite(content.listId, type.name, contentId)
                } catch (e: Exception) {
                    Log.w("LCPlayer_Content", "Falha ao salvar favorito $key: ${e.message}")
                    return@launch
                }
                // Adds or removes the single key rather than reloading: removing LIVE_5 from
                // {LIVE_5, VOD_9} leaves {VOD_9}.
                updateContent(content.listId) { it.copy(favoriteIds = if (isFavorite) it.favoriteIds - key else it.favoriteIds + key) }
            }
        }
    }

    // ── Parental control ─────────────────────────────────────────────────────────────────────

    fun updateManualProtectionsCache() {
        // Uses the same list fallback as refreshHomeContinueWatching; with no list id, the load
        // state is left as it is.
        val listId = _uiState.value.contentCategoriesState?.listId ?: _uiState.value.selectedListId ?: return
        // Set before the launch, so the state shows LOADING from the moment of the call until the
        // coroutine writes LOADED or ERROR.
        _uiState.update { it.copy(parentalProtectionsLoadState = ParentalProtectionsLoadState.LOADING) }
        viewModelScope.launch {
            val loadState = try {
                // Keys join listId, protectionType, contentType and targetId with underscores, and
                // isManuallyProtected looks up the CATEGORY form. If the read throws, the
                // assignment is skipped and the previous set stays.
                _manualProtectionsCache.value = repository.getParentalProtections(listId)
                    .map { "${it.listId}_${it.protectionType}_${it.contentType}_${it.targetId}" }
                    .toSet()
                ParentalProtectionsLoadState.LOADED
            } catch (e: Exception) {
                Log.w("LCPlayer_Admin", "Falha ao carregar proteções parentais (lista=$listId): ${e.message}")
                ParentalProtectionsLoadState.ERROR
            }
            _uiState.update {
                // lastCheckedTimestamp moves on both success and failure.
                it.copy(parentalProtectionsLoadState = loadState, lastCheckedTimestamp = System.currentTimeMillis())
            }
        }
    }

    fun toggleCategoryProtection(type: CategoryType, categoryId: String, shouldProtect: Boolean) {
        // The list id is taken at call time; an exception from runToggleCategoryProtection is only
        // logged.
        val listId = _uiState.value.contentCategoriesState?.listId ?: return
        viewModelScope.launch {
            try {
                runToggleCategoryProtection(listId, type.name, categoryId, shouldProtect)
            } catch (e: Exception) {
                Log.w("LCPlayer_Admin", "Falha ao alterar proteção da categoria $type / $categoryId: ${e.message}")
            }
        }
    }

    /**
     * The lock is active when the setting is on and no correct PIN has been entered. In this class
     * isParentalUnlocked is only ever set true, so one correct PIN unlocks for the life of the
     * view model.
     */
    private fun isParentalLockActive(): Boolean =
        AppSettingsManager.isParentalControlEnabled(getApplication()) && !_uiState.value.isParentalUnlocked

    private fun isManuallyProtected(type: CategoryType, categoryId: String): Boolean {
        val listId = _uiState.value.contentCategoriesState?.listId ?: return false
        // Example: in list L1, LIVE category 10 is protected when the cache holds
        // L1_CATEGORY_LIVE_10. With no content open, nothing is treated as manually protected.
        return "${listId}_CATEGORY_${type.name}_${categoryId}" in _manualProtectionsCache.value
    }

    fun isCategoryProtected(type: CategoryType, category: XtreamCategory): Boolean {
        if (!isParentalLockActive()) return false
        // With the lock active, a category is protected when it was marked by hand or
        // ParentalControlManager judges its name adult.
        return isManuallyProtected(type, category.categoryId) || ParentalControlManager.isAdultContentName(category.categoryName)
    }

    fun isChannelProtected(channel: LiveStreamChannel): Boolean {
        if (!isParentalLockActive()) return false
        // A channel carries only its category id, so the name is looked up in the live tree; when
        // it is not found, null is passed to isAdultContentName.
        val categoryName = _uiState.value.contentCategoriesState?.liveCategoryTree
            ?.find { it.categoryId == channel.categoryId }?.categoryName
        // Any one of the three checks is enough to protect the channel.
        return isManuallyProtected(CategoryType.LIVE, channel.categoryId) ||
            ParentalControlManager.isAdultContentName(categoryName) ||
            ParentalControlManager.isAdultContentName(channel.name)
    }

    fun unlockParental(pin: String): Boolean {
        // Compared with the stored PIN as plain strings; a wrong PIN leaves the state unchanged.
        if (pin != AppSettingsManager.getParentalPin(getApplication())) {
            Log.w("LCPlayer_Admin", "PIN parental incorreto")
            return false
        }
        _uiState.update { it.copy(isParentalUnlocked = true, lastCheckedTimestamp = System.currentTimeMillis()) }
        return true
    }

    // ── Player ───────────────────────────────────────────────────────────────────────────────

    private fun streamUrl(list: DeviceListModel, kind: String, id: String, ext: String) =
        "${list.dns.trimEnd('/')}/$kind/${list.username}/${list.password}/$id.$ext"

    fun playLiveChannel(ch: LiveStreamChannel) {
        val list = currentList() ?: return
        // The live extension comes from settings. streamUrl builds
        // dns/kind/username/password/id.ext, removing trailing slashes from dns so there is no
        // double slash after it.
        val ext = AppSettingsManager.getLiveStreamExtension(getApplication())
        Log.i("LCPlayer_Player", "Reproduzindo canal ${ch.streamId} ($ext)")
        // Section and player state change in one update, so the screen never shows the player
        // section without its state.
        _uiState.update {
            it.copy(
                currentSection = AppScreenSection.LIVE_PLAYER,
                livePlayerState = LivePlayerState(
                    contentType = ContentType.LIVE_TV,
                    title = ch.name,
                    streamUrl = streamUrl(list, "live", ch.streamId, ext),
                    containerExtension = ext,
                    channel = ch,
                    contentId = ch.streamId
                )
            )
        }
        // Recorded after the player opens, so live channels also reach the recent row.
        recordRecent(CategoryType.LIVE, ch.streamId, ch.name, ch.streamIcon, ch.categoryId)
    }

    fun playMovie(movie: VodMovie) {
        val list = currentList() ?: return
        // Details are used only when they belong to this movie. Their extension wins when not
        // blank, then the movie's own, then mp4.
        val details = _uiState.value.contentCategoriesState?.vodDetailsState?.details?.takeIf { it.streamId == movie.streamId }
        val ext = details?.containerExtension?.takeIf { it.isNotBlank() } ?: movie.containerExtension ?: "mp4"
        _uiState.update {
            it.copy(
                currentSection = AppScreenSection.LIVE_PLAYER,
                livePlayerState = LivePlayerState(
                    contentType = ContentType.MOVIE,
                    title = movie.name,
                    streamUrl = streamUrl(list, "movie", movie.streamId, ext),
                    containerExtension = ext,
                    contentId = movie.streamId
                )
            )
        }
        recordRecent(CategoryType.VOD, movie.streamId, movie.name, movie.streamIcon, movie.categoryId)
    }

    fun playEpisode(episode: EpisodeItem, startPositionMs: Long = 0L) {
        val list = currentList() ?: return
        // Needs open series details; without them no episode is played.
        val series = _uiState.value.contentCategoriesState?.seriesDetailsState?.seriesItem ?: return
        val ext = episode.containerExtension?.takeIf { it.isNotBlank() } ?: "mp4"
        // The title reads series name, a dash, T season E episode, then the episode title, for
        // example "Name - T2E5 Title".
        _uiState.update {
            it.copy(
                currentSection = AppScreenSection.LIVE_PLAYER,
                livePlayerState = LivePlayerState(
                    contentType = ContentType.SERIES,
                    title = "${series.name} - T${episode.seasonNum}E${episode.episodeNum} ${episode.title}",
                    streamUrl = streamUrl(list, "series", episode.id, ext),
                    containerExtension = ext,
                    contentId = episode.id,
                    seriesId = series.seriesId,
                    seasonNum = episode.seasonNum,
                    episodeNum = episode.episodeNum,
                    startPositionMs = startPositionMs
                )
            )
        }
        // The series, not the episode, goes to the recent row.
        recordRecent(CategoryType.SERIES, series.seriesId, series.name, series.cover, series.categoryId)
    }

    fun playPreviousChannel() = stepChannel(-1)

    fun playNextChannel() = stepChannel(1)

    /** Moves through the current category's unprotected channels, stopping at either end. */
    private fun stepChannel(delta: Int) {
        // Does nothing when the player state has no channel.
        val current = _uiState.value.livePlayerState?.channel ?: return
        // Protected channels are filtered out first, so stepping never lands on one while the lock
        // is active.
        val channels = _uiState.value.contentCategoriesState?.liveStreamsState?.channels.orEmpty()
            .filter { !isChannelProtected(it) }
        val index = channels.indexOfFirst { it.streamId == current.streamId }
        // Example: with [A, B, C] and B playing, +1 gives C and -1 gives A; at C, +1 finds no
        // target and nothing changes. If the current channel is not in the filtered list, index is
        // -1, so +1 plays the first channel and -1 does nothing.
        val target = channels.getOrNull(index + delta) ?: return
        // playLiveChannel also records the new channel as recent.
        playLiveChannel(target)
    }

    fun closeLivePlayer() {
        // Always goes back to CONTENT_CATEGORIES, where currentTab still holds the tab; continue
        // watching is then reloaded to show progress saved during playback.
        _uiState.update { it.copy(currentSection = AppScreenSection.CONTENT_CATEGORIES, livePlayerState = null) }
        refreshHomeContinueWatching()
    }

    fun updatePlayerState(isPlaying: Boolean, isBuffering: Boolean, errorMessage: String?) {
        // Does nothing when no player is open, because the copy is made on a nullable state.
        _uiState.update {
            it.copy(livePlayerState = it.livePlayerState?.copy(isPlaying = isPlaying, isBuffering = isBuffering, errorMessage = errorMessage))
        }
    }

    /** Rebuilds the stream URL with the other extension: live m3u8 <-> ts, movie/episode the given one or mp4 <-> mkv. */
    fun retryPlaybackWithAlternativeFormat(explicitExt: String?) {
        val player = _uiState.value.livePlayerState ?: return
        val list = currentList() ?: return
        // Live: m3u8 gives ts, anything else gives m3u8. Movies and episodes use explicitExt when
        // it is not blank, else swapContainer: mp4 gives mkv and anything else gives mp4. Example:
        // a movie at mkv retried with null becomes mp4.
        val (kind, ext) = when (player.contentType) {
            ContentType.LIVE_TV -> "live" to if (player.containerExtension == "m3u8") "ts" else "m3u8"
            ContentType.MOVIE -> "movie" to (explicitExt?.takeIf { it.isNotBlank() } ?: swapContainer(player.containerExtension))
            ContentType.SERIES -> "series" to (explicitExt?.takeIf { it.isNotBlank() } ?: swapContainer(player.containerExtension))
        }
        Log.i("LCPlayer_Player", "Tentando formato alternativo: ${player.containerExtension} -> $ext")
        // Buffering is set and the error cleared, so the player screen shows loading for the new
        // URL.
        _uiState.update {
            it.copy(
                livePlayerState = player.copy(
                    streamUrl = streamUrl(list, kind, player.contentId, ext),
                    containerExtension = ext,
                    isPlaying = false,
                    isBuffering = true,
                    errorMessage = null
                )
            )
        }
    }

    private fun swapContainer(ext: String) = if (ext == "mp4") "mkv" else "mp4"

    fun savePlayerEpisodeProgress(positionSec: Long, durationSec: Long, isCompleted: Boolean) {
        val player = _uiState.value.livePlayerState ?: return
        // Only series playback is saved here; movies and live channels return at once.
        if (player.contentType != ContentType.SERIES) return
        val seriesId = player.seriesId ?: return
        val listId = _uiState.value.contentCategoriesState?.listId ?: return
        // Series name and cover are used only when the open details match the playing series;
        // otherwise the player title is stored and no image.
        val series = _uiState.value.contentCategoriesState?.seriesDetailsState?.seriesItem?.takeIf { it.seriesId == seriesId }
        // Seconds from the player become milliseconds, so 90 s is stored as 90 000 ms. progressKey
        // joins the list id and episode id with an underscore, so the key differs per list and per
        // episode.
        val progress = SeriesProgressEntity(
            episodeId = player.contentId,
            seriesId = seriesId,
            seasonNum = player.seasonNum ?: 0,
            episodeNum = player.episodeNum ?: 0,
            positionMs = positionSec * 1000L,
            durationMs = durationSec * 1000L,
            completed = isCompleted,
            progressKey = "${listId}_${player.contentId}",
            listId = listId,
            contentType = CategoryType.SERIES.name,
            contentId = seriesId,
            contentTitle = series?.name ?: player.title,
            contentImage = series?.cover
        )
        viewModelScope.launch {
            val saved = try {
                repository.saveSeriesProgress(progress)
                // The progress list is read again after saving, so the details screen shows the
                // rows as stored.
                repository.getSeriesProgress(listId, seriesId)
            } catch (e: Exception) {
                Log.w("LCPlayer_Player", "Falha ao salvar progresso do episódio ${player.contentId}: ${e.message}")
                // On failure neither the details nor continue watching are refreshed.
                return@launch
            }
            updateContent(listId) {
                val details = it.seriesDetailsState
                // Updated only while the same series' details are still open.
                if (details?.seriesItem?.seriesId != seriesId) it else it.copy(seriesDetailsState = details.copy(savedProgressList = saved))
            }
            refreshHomeContinueWatching()
        }
    }

    /** Plays the next episode (across seasons) when auto-next is on; otherwise, or at the end, closes the player. */
    fun playNextSeriesEpisodeAutomatically() {
        val player = _uiState.value.livePlayerState
        val detailsState = _uiState.value.contentCategoriesState?.seriesDetailsState
        // Details are used only if they belong to the series being played.
        val details = detailsState?.details?.takeIf { detailsState.seriesItem.seriesId == player?.seriesId }
        val seasonNum = player?.seasonNum
        val episodeNum = player?.episodeNum
        // A non-series player, auto-next switched off, or any missing piece gives null.
        val next = if (
            player?.contentType == ContentType.SERIES &&
            AppSettingsManager.isAutoNextEpisodeEnabled(getApplication()) &&
            details != null && seasonNum != null && episodeNum != null
        ) getNextEpisode(details, seasonNum, episodeNum) else null
        // With no next episode, for example after the last episode of the last season, the player
        // closes just as in the other null cases.
        if (next == null) {
            closeLivePlayer()
            return
        }
        // The season is selected first, so the details view follows when the next episode starts a
        // new season; playEpisode then reads the series from those same details.
        selectSeason(next.seasonNum)
        playEpisode(next)
    }
}
