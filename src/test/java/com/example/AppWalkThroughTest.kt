/*
 * Drives MainActivity through clicks on test tags and checks screen text, the
 * ActivationViewModel's state and the activity's requested orientation, including what survives
 * closing and relaunching. Setup clears every Room table, then calls forgetAndroidViewModelFactory
 * and starts StandIns. startActivated creates the device credentials and registers them with
 * StandIns before launching, so the app opens on its lists. waitForTag, click and waitForText poll
 * up to 20 seconds for nodes. A setting chosen in one scenario is checked in a second scenario
 * launched after the first is closed.
 */
package com.example

import android.app.Application
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AppDatabase
import com.example.data.repository.DeviceRepository
import com.example.testutil.StandIns
import com.example.testutil.forgetAndroidViewModelFactory
import com.example.ui.activation.ActivationViewModel
import com.example.ui.activation.AppScreenSection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** MainActivity as the user drives it, against both stand-ins: activation to the content tabs and the player. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppWalkThroughTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so each use asks ApplicationProvider for the application context again.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var standIns: StandIns

    @Before
    fun startStandIns() {
        // Runs on the IO dispatcher because Room rejects main-thread queries by default. Clearing
        // first keeps rows from an earlier test from deciding the start screen.
        runBlocking(Dispatchers.IO) { AppDatabase.getInstance(app).clearAllTables() }
        forgetAndroidViewModelFactory()
        standIns = StandIns.start(app)
    }

    @After
    fun stopStandIns() = standIns.stop()

    private fun waitForTag(tag: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits first because performClick on a missing node fails at once. onNodeWithTag also fails
     * if more than one node carries the tag.
     */
    private fun click(tag: String) {
        waitForTag(tag)
        compose.onNodeWithTag(tag).performClick()
    }

    private fun viewModel(scenario: ActivityScenario<MainActivity>): ActivationViewModel {
        var vm: ActivationViewModel? = null
        // ViewModelProvider on the same activity returns the instance already held in its
        // ViewModelStore, the one its screens use. onActivity runs the block synchronously, so vm
        // is set before the return.
        scenario.onActivity { vm = ViewModelProvider(it as ComponentActivity)[ActivationViewModel::class.java] }
        return vm!!
    }

    /** A device the admin stand-in already lists as active: the app starts on its lists. */
    private fun startActivated(): ActivityScenario<MainActivity> {
        // Reads or creates the persisted id and key before launch, so the app finds the same
        // credentials that StandIns registers.
        val creds = runBlocking(Dispatchers.IO) { DeviceRepository(app).getOrCreateDeviceCredentials() }
        standIns.registerDevice(creds.deviceId, creds.key)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /** From My lists: the demo list, its live tab and the news category's channels. */
    private fun openNewsChannels() {
        // The tags carry ids from the demo data: list 101, live category 1 and channel 1001.
        click("list_101")
        click("nav_live")
        click("category_1")
        waitForTag("channel_1001")
    }

    @Test
    fun phoneBrowsesTheTabsOpensDetailsPlaysAndKeepsASettingAfterRestart() {
        val first = startActivated()
        openNewsChannels()

        click("nav_vod")
        click("category_10")
        click("movie_2001")
        click("btn_watch")
        val vm = viewModel(first)
        // Clicking watch changes the section asynchronously, so the state is polled rather than
        // read once.
        compose.waitUntil(5_000) { vm.uiState.value.currentSection == AppScreenSection.LIVE_PLAYER }
        // Expected URL: the Xtream base URL, then movie, the user name, the password and the
        // stream id, with the movie's mp4 extension.
        assertEquals("${standIns.xtream.baseUrl}/movie/demo/demo123/2001.mp4", vm.uiState.value.livePlayerState!!.streamUrl)
        compose.waitForIdle()
        // Back from the player returns to the VOD details. btn_back then returns to the category's
        // movies.
        first.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForTag("vod_details")
        click("btn_back")
        waitForTag("movie_2002")

        click("nav_series")
        click("category_20")
        click("series_3001")
        click("season_2")
        waitForTag("series_details")

        click("nav_settings")
        // The TS option is chosen before closing. The second scenario's channel URL ending in .ts
        // shows that the choice persisted.
        click("option_TS")
        first.close()

        // Started again: the device goes straight to its lists and live channels play as .ts.
        val second = ActivityScenario.launch(MainActivity::class.java)
        // No startActivated here: the database is not cleared between scenarios, and StandIns
        // still lists the device.
        openNewsChannels()
        click("channel_1001")
        val again = viewModel(second)
        compose.waitUntil(5_000) { again.uiState.value.currentSection == AppScreenSection.LIVE_PLAYER }
        // Only the suffix is checked: live, the credentials, the channel id and the .ts extension
        // chosen in settings.
        assertTrue(again.uiState.value.livePlayerState!!.streamUrl.endsWith("/live/demo/demo123/1001.ts"))
        second.close()
    }

    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** From My lists: the demo list's settings tab, where a choice is clicked. */
    private fun chooseSetting(optionTag: String) {
        click("list_101")
        click("nav_settings")
        click(optionTag)
    }

    @Test
    fun chosenLanguageShowsOnTheRecreatedScreensAndAfterRestart() {
        val first = startActivated()
        // Before any choice, this setup shows the Portuguese text.
        waitForText("Minhas listas")
        chooseSetting("option_EN")
        // The activity is recreated in English on the same tab.
        waitForText("General")
        waitForText("Live TV")
        first.close()

        val second = ActivityScenario.launch(MainActivity::class.java)
        // The second launch opening in English shows that the language choice outlived the close.
        waitForText("My lists")
        waitForText("Test connection")
        chooseSetting("option_PT_BR")
        waitForText("Geral")
        waitForText("TV ao vivo")
        second.close()
    }

    @Test
    fun chosenOrientationIsRequestedAtOnceAndAfterRestart() {
        val first = startActivated()
        chooseSetting("option_LANDSCAPE")
        // Checked right after the click, so the orientation must be requested without a restart.
        first.onActivity { assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, it.requestedOrientation) }
        first.close()

        val second = ActivityScenario.launch(MainActivity::class.java)
        second.onActivity { assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, it.requestedOrientation) }
        chooseSetting("option_AUTO")
        // AUTO ends as SCREEN_ORIENTATION_UNSPECIFIED, which leaves rotation to the system.
        second.onActivity { assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, it.requestedOrientation) }
        second.close()
    }

    @Test
    @Config(qualifiers = "television")
    fun televisionShowsTheSideNavigation() {
        // Only the television qualifier is set. nav_refresh appearing after the channels load is
        // what this test takes as the side navigation.
        startActivated().use {
            openNewsChannels()
            waitForTag("nav_refresh")
        }
    }
}
