package com.example.ui.activation

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AppDatabase
import com.example.data.local.AppSettingsManager
import com.example.domain.model.ActivationStatus
import com.example.domain.model.CategoryType
import com.example.domain.model.ContentType
import com.example.testutil.StandIns
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The jobs after startup, through the view model as MainActivity joins it, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ActivationViewModelTest {
    /**
     * Robolectric supplies a new Application for each test; the same instance is given to every
     * view model, the database and the settings in a test.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var standIns: StandIns

    @Before
    fun startStandIns() {
        // The database object lives as long as the test process: each test starts as a new install.
        runBlocking(Dispatchers.IO) { AppDatabase.getInstance(app).clearAllTables() }
        standIns = StandIns.start(app)
    }

    @After
    fun stopStandIns() = standIns.stop()

    /**
     * Polls the condition until it holds, throwing IllegalStateException after 20 seconds; each
     * round checks the deadline only after moving the main looper.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        // Wall-clock deadline, 20 000 ms from the call.
        val end = System.currentTimeMillis() + 20_000
        // The condition is tested first, so one that already holds returns without touching the
        // looper.
        while (!condition()) {
            // The main looper's clock moves with the wall clock, so delays (the search debounce) run out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Reports which wait timed out, so a failing test names the step that stalled.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Gives the background jobs real time to progress before the next check.
            Thread.sleep(20)
        }
    }

    /** Registers the device in the admin stand-in's data with the demo device's lists. */
    private fun markActive(vm: ActivationViewModel, status: String = "active") =
        standIns.registerDevice(vm.uiState.value.deviceId, vm.uiState.value.deviceKey, status)

    /**
     * Ends with the device registered and the view model on MY_LISTS; callers then open a list.
     */
    private fun activeViewModel(): ActivationViewModel {
        val vm = ActivationViewModel(app)
        // Registration needs the device id and key that startup creates, so startup must finish
        // first.
        waitFor("startup") { !vm.uiState.value.isResolvingStartupRoute && vm.uiState.value.deviceId.isNotBlank() }
        markActive(vm)
        // Asks again after registering; otherwise the view model still holds the unregistered
        // result.
        vm.refreshDeviceLists()
        waitFor("my lists") { vm.uiState.value.currentSection == AppScreenSection.MY_LISTS }
        return vm
    }

    /**
     * Opens the first saved list and waits until live, movie and series categories have all
     * stopped loading.
     */
    private fun openFirstList(vm: ActivationViewModel) {
        vm.selectList(vm.uiState.value.savedLists.first())
        waitFor("categories") {
            val c = vm.uiState.value.contentCategoriesState
            c != null && !c.isLiveLoading && !c.isVodLoading && !c.isSeriesLoading
        }
    }

    @Test
    fun newDeviceWaitsThenActiveDeviceShowsItsLists() {
        val vm = ActivationViewModel(app)
        waitFor("startup") { !vm.uiState.value.isResolvingStartupRoute && vm.uiState.value.deviceId.isNotBlank() }
        assertEquals(AppScreenSection.ACTIVATION, vm.uiState.value.currentSection)
        assertEquals(ActivationStatus.WAITING_ACTIVATION, vm.uiState.value.deviceStatus)
        // Throws if no status message was set.
        assertTrue(vm.uiState.value.lastCoreStatusMessage!!.contains("não cadastrado"))

        markActive(vm)
        vm.refreshDeviceLists()
        waitFor("my lists") { vm.uiState.value.currentSection == AppScreenSection.MY_LISTS }
        // The saved lists come from the demo device entry copied by registerDevice.
        assertTrue(vm.uiState.value.savedLists.size >= 2)
        assertEquals(ActivationStatus.ACTIVE, vm.uiState.value.deviceStatus)

        // The credentials are kept: a new view model (a restart) shows the same device.
        val again = ActivationViewModel(app)
        // This second view model shares the database and settings, so it reaches MY_LISTS without
        // being registered again.
        waitFor("restart") { again.uiState.value.currentSection == AppScreenSection.MY_LISTS }
        assertEquals(vm.uiState.value.deviceId, again.uiState.value.deviceId)
    }

    /**
     * Pairing first fails on a key mismatch, then succeeds, and the status poll carries the device
     * on to its lists.
     */
    @Test
    fun pairingRefusedShowsTheErrorThenAGrantedTokenShowsItsCodeAndActivationMovesOn() {
        val vm = ActivationViewModel(app)
        waitFor("startup") { !vm.uiState.value.isResolvingStartupRoute && vm.uiState.value.deviceId.isNotBlank() }
        val data = standIns.data
        val original = data.readText()
        markActive(vm, "pending")
        data.writeText(data.readText().replace("\"${vm.uiState.value.deviceKey}\"", "\"OTHERKEY\""))
        vm.requestActivationPairingQrCode()
        waitFor("refusal") { vm.pairingState.value.errorCode != null }
        assertEquals("invalid_key", vm.pairingState.value.errorCode)
        // A refusal must leave no usable token.
        assertFalse(vm.pairingState.value.hasValidToken)

        data.writeText(original)
        vm.requestActivationPairingQrCode()
        waitFor("token") { vm.pairingState.value.hasValidToken }
        val pairing = vm.pairingState.value
        // The pairing URL carries a "#t=" fragment.
        assertTrue(pairing.pairingUrl!!.contains("#t="))
        assertEquals(6, pairing.confirmationCode!!.length)
        // The range allows up to ten seconds between the token being granted and this check.
        assertTrue(pairing.remainingSeconds in 590..600)

        // The panel activates the device; the next status poll (every 10 s) moves the app on.
        markActive(vm)
        // Moves the main looper's clock by ten seconds so the scheduled status poll fires without
        // a real ten-second wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        waitFor("my lists") { vm.uiState.value.currentSection == AppScreenSection.MY_LISTS }
        assertTrue(vm.uiState.value.savedLists.size >= 2)
    }

    @Test
    fun listOpensItsCategoriesAndTheEmptyCategoryShowsTheEmptyState() {
        val vm = activeViewModel()
        openFirstList(vm)
        val content = vm.uiState.value.contentCategoriesState!!
        assertTrue(content.liveCategoryTree.any { it.categoryName == "Notícias" })
        assertTrue(content.movieCategoryTree.size > 1 && content.seriesCategoryTree.size > 1)

        vm.selectLiveCategory(content.liveCategoryTree.first { it.categoryName == "Regionais" })
        // The "Regionais" category has no channels; waiting for loading to end covers both
        // outcomes.
        waitFor("empty category") { vm.uiState.value.contentCategoriesState?.liveStreamsState?.isLoading == false }
        val empty = vm.uiState.value.contentCategoriesState!!.liveStreamsState!!
        assertTrue(empty.channels.isEmpty())
        // An empty category still sets an error message, which is what the empty state shows.
        assertNotNull(empty.errorMessage)
    }

    @Test
    fun playerPlaysTheChannelMovesThroughTheCategoryAndRetriesTheOtherFormat() {
        val vm = activeViewModel()
        openFirstList(vm)
        val news = vm.uiState.value.contentCategoriesState!!.liveCategoryTree.first { it.categoryName == "Notícias" }
        vm.selectLiveCategory(news)
        // Channels load in the background; playback needs at least two of them for the
        // next/previous steps.
        waitFor("channels") { vm.uiState.value.contentCategoriesState?.liveStreamsState?.channels?.isNotEmpty() == true }
        val channels = vm.uiState.value.contentCategoriesState!!.liveStreamsState!!.channels

        // Playing, switching and closing change the state synchronously, so the assertions that
        // follow need no waitFor.
        vm.playLiveChannel(channels[0])
        val player = vm.uiState.value.livePlayerState!!
        assertEquals(AppScreenSection.LIVE_PLAYER, vm.uiState.value.currentSection)
        assertEquals("${standIns.xtream.baseUrl}/live/demo/demo123/${channels[0].streamId}.m3u8", player.streamUrl)

        vm.playNextChannel()
        assertEquals(channels[1].streamId, vm.uiState.value.livePlayerState!!.channel!!.streamId)
        vm.playPreviousChannel()
        assertEquals(channels[0].streamId, vm.uiState.value.livePlayerState!!.channel!!.streamId)

        // Reports a playback failure first, as the player does, before the retry asks for the ts
        // format.
        vm.updatePlayerState(false, false, "Falha ao reproduzir: 404")
        vm.retryPlaybackWithAlternativeFormat("ts")
        // The retry keeps the current channel and only changes the extension.
        assertTrue(vm.uiState.value.livePlayerState!!.streamUrl.endsWith("${channels[0].streamId}.ts"))

        vm.closeLivePlayer()
        assertEquals(AppScreenSection.CONTENT_CATEGORIES, vm.uiState.value.currentSection)
    }

    @Test
    fun episodeProgressFeedsContinueWatchingAndTheNextEpisodeCrossesSeasons() {
        val vm = activeViewModel()
        openFirstList(vm)
        val tree = vm.uiState.value.contentCategoriesState!!.seriesCategoryTree
        // Skips the virtual favorites entry and the "Infantil" category when choosing real series
        // content.
        vm.selectSeriesCategory(tree.first { it.categoryId != com.example.domain.model.VIRTUAL_FAVORITES_CATEGORY_ID && it.categoryName != "Infantil" })
        waitFor("series") { vm.uiState.value.contentCategoriesState?.seriesState?.seriesList?.isNotEmpty() == true }
        vm.openSeriesDetails(vm.uiState.value.contentCategoriesState!!.seriesState!!.seriesList.first())
        waitFor("details") { vm.uiState.value.contentCategoriesState?.seriesDetailsState?.details != null }
        val details = vm.uiState.value.contentCategoriesState!!.seriesDetailsState!!.details!!
        // getValue throws if there is no season 1; the highest episode number is the season's last
        // episode.
        val lastOfFirstSeason = details.episodesBySeason.getValue(1).maxBy { it.episodeNum }

        vm.playEpisode(lastOfFirstSeason)
        assertEquals(ContentType.SERIES, vm.uiState.value.livePlayerState!!.contentType)
        // This progress is what fills continue watching and switches the details' primary button
        // to ContinueSeries.
        vm.savePlayerEpisodeProgress(60, 240, false)
        waitFor("continue watching") { vm.uiState.value.homeContinueItems.isNotEmpty() }
        waitFor("series button") {
            vm.uiState.value.contentCategoriesState?.seriesDetailsState?.getPrimaryButtonState() is com.example.domain.model.SeriesButtonState.ContinueSeries
        }

        vm.playNextSeriesEpisodeAutomatically()
        // Since the episode played ended season 1, the automatic next episode has to cross into
        // season 2, episode 1.
        waitFor("next episode") { vm.uiState.value.livePlayerState?.seasonNum == 2 }
        assertEquals(1, vm.uiState.value.livePlayerState!!.episodeNum)
    }

    @Test
    fun searchFindsAllThreeKindsAndAShortQueryNone() {
        val vm = activeViewModel()
        openFirstList(vm)
        vm.search("a")
        // Idling lets any pending search run; a one-letter query still yields nothing.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(vm.liveSearchState.value.results.isEmpty())
        assertTrue(vm.uiState.value.contentCategoriesState!!.vodSearchResults.isEmpty())

        // A two-letter query must return live, movie and series results together.
        vm.search("es")
        waitFor("search") {
            vm.liveSearchState.value.results.isNotEmpty() &&
                vm.uiState.value.contentCategoriesState!!.vodSearchResults.isNotEmpty() &&
                vm.uiState.value.contentCategoriesState!!.seriesSearchResults.isNotEmpty()
        }
    }

    @Test
    fun favoriteSurvivesARestartAndProtectedCategoryNeedsTheRightPin() {
        val vm = activeViewModel()
        openFirstList(vm)
        vm.toggleFavorite(CategoryType.VOD, "2001")
        waitFor("favorite") { vm.uiState.value.contentCategoriesState!!.favoriteIds.isNotEmpty() }

        // A second view model on the same database stands for a restart.
        val again = ActivationViewModel(app)
        waitFor("restart") { again.uiState.value.savedLists.isNotEmpty() }
        openFirstList(again)
        waitFor("favorite after restart") { again.uiState.value.contentCategoriesState!!.favoriteIds.isNotEmpty() }

        val news = again.uiState.value.contentCategoriesState!!.liveCategoryTree.first { it.categoryName == "Notícias" }
        assertFalse(again.isCategoryProtected(CategoryType.LIVE, news))
        // Turns protection on for the news category, which the assertion just before showed was
        // off.
        again.toggleCategoryProtection(CategoryType.LIVE, news.categoryId, true)
        waitFor("protected") { again.isCategoryProtected(CategoryType.LIVE, news) }
        // A wrong PIN is refused and protection stays on.
        assertFalse(again.unlockParental("9999"))
        assertTrue(again.isCategoryProtected(CategoryType.LIVE, news))
        // The stored parental PIN unlocks it, after which the category no longer reads as
        // protected.
        assertTrue(again.unlockParental(AppSettingsManager.getParentalPin(app)))
        assertFalse(again.isCategoryProtected(CategoryType.LIVE, news))
    }
}
