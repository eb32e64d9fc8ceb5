package com.example.ui.player

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.example.R
import com.example.domain.model.ContentType
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * A stream that fails shows the error overlay, reports the error, and its retry asks for the
 * other extension of its kind.
 */
@RunWith(RobolectricTestRunner::class)
class LivePlayerRetryTest {
    // The activity is built directly: the manifest declares no plain ComponentActivity to launch.
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private fun retryExtensionAfterFailure(type: ContentType, ext: String): String? {
        // A port nothing listens on, so the player's connection fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        var reportedError: String? = null
        var requested: String? = null
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            LivePlayerScreen(
                state = LivePlayerState(
                    contentType = type,
                    title = "Teste",
                    streamUrl = "http://127.0.0.1:$closedPort/stream.$ext",
                    containerExtension = ext
                ),
                channelsList = emptyList(),
                onBack = {}, onPrevious = {}, onNext = {}, onChannelSelected = {},
                onSaveProgress = { _, _, _ -> }, onEpisodeCompletedAutoAdvance = {},
                onPlayerStateUpdate = { _, _, error -> if (error != null) reportedError = error },
                onRetryWithAlternativeExtension = { requested = it }
            )
        }
        // The player's own thread runs on the clock, which Robolectric moves only when told.
        val deadline = System.currentTimeMillis() + 15_000
        while (reportedError == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        assertTrue("$reportedError", reportedError?.startsWith(activity.getString(R.string.player_error_playback, "")) == true)
        composeRule.waitForIdle()
        assertEquals(1, composeRule.onAllNodesWithTag("player_error").fetchSemanticsNodes().size)
        composeRule.onNodeWithTag("player_retry").performClick()
        composeRule.waitForIdle()
        return requested
    }

    @Test
    fun failedLiveHlsRetriesWithTs() {
        assertEquals("ts", retryExtensionAfterFailure(ContentType.LIVE_TV, "m3u8"))
    }

    @Test
    fun failedMovieMp4RetriesWithMkv() {
        assertEquals("mkv", retryExtensionAfterFailure(ContentType.MOVIE, "mp4"))
    }
}
