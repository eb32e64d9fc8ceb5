/*
 * Hosts the app's single Compose UI, driven by one ActivationViewModel whose uiState decides what
 * is drawn. Stored language and orientation settings are applied first; then edge-to-edge drawing
 * is enabled and the content is set. While the startup route is still being resolved, a loading
 * view chosen by device type is shown. After that, currentSection selects the activation, lists,
 * categories or live player screen, and all of them share the same view model. The player screen
 * reports navigation, progress and playback state back through view-model callbacks.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.activation.ActivationScreen
import com.example.ui.activation.ActivationViewModel
import com.example.ui.activation.AppScreenSection
import com.example.ui.activation.isTvDevice
import com.example.ui.categories.CategoriesScreen
import com.example.ui.components.MobileStartupLoading
import com.example.ui.lists.DeviceListsScreen
import com.example.ui.player.LivePlayerScreen
import com.example.ui.theme.LcPlayerTheme

class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so it is scoped to this activity and kept across
     * configuration changes. Every screen below gets this same instance, which is how moving
     * between sections works: a screen calls the view model, which changes currentSection.
     */
    private val activationViewModel: ActivationViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Apply saved language locale context
        val savedLang = com.example.data.local.AppSettingsManager.getLanguage(this)
        // Both settings calls run before setContent, so whatever they change is already in place
        // when the first composition happens.
        com.example.data.local.AppSettingsManager.applyLanguage(this, savedLang)
        com.example.data.local.AppSettingsManager.applyOrientation(this, com.example.data.local.AppSettingsManager.getOrientation(this))

        enableEdgeToEdge()
        setContent {
            LcPlayerTheme {
                // Collection runs only while the activity's lifecycle is at least STARTED. Each
                // new state emitted by the view model triggers recomposition of this block.
                val uiState by activationViewModel.uiState.collectAsStateWithLifecycle()
                
                // Using safeDrawing insets makes innerPadding cover system bars and cutouts. Only
                // the four section screens apply that padding; the loading views fill the whole
                // screen without it.
                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    contentWindowInsets = WindowInsets.safeDrawing
                ) { innerPadding ->
                    if (uiState.isResolvingStartupRoute) {
                        // The device check picks the loading view: a centred progress indicator on
                        // a solid background for TV, or MobileStartupLoading for other devices.
                        if (isTvDevice(this@MainActivity)) {
                            // TV initialization splash screen
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(Color(0xFF050810)),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator(
                                    color = Color(0xFF0084FF)
                                )
                            }
                        } else {
                            // Phone/tablet startup loading page
                            MobileStartupLoading()
                        }
                    } else {
                        // The view model owns all navigation. This block only maps the current
                        // section to a composable, so adding a section means adding a branch here.
                        when (uiState.currentSection) {
                            AppScreenSection.ACTIVATION -> {
                                ActivationScreen(
                                    viewModel = activationViewModel,
                                    modifier = Modifier.padding(innerPadding)
                                )
                            }
                            AppScreenSection.MY_LISTS -> {
                                DeviceListsScreen(
                                    viewModel = activationViewModel,
                                    modifier = Modifier.padding(innerPadding)
                                )
                            }
                            AppScreenSection.CONTENT_CATEGORIES -> {
                                CategoriesScreen(
                                    viewModel = activationViewModel,
                                    modifier = Modifier.padding(innerPadding)
                                )
                            }
                            AppScreenSection.LIVE_PLAYER -> {
                                val livePlayerState = uiState.livePlayerState
                                // A player section with no player state has nothing to show. The
                                // else branch hands control back to the view model instead of
                                // drawing the player.
                                if (livePlayerState != null) {
                                    // Filter out protected channels, recomputed when the channels or the check timestamp change
                                    val allChannels = uiState.contentCategoriesState?.liveStreamsState?.channels ?: emptyList()
                                    val lastChecked = uiState.lastCheckedTimestamp
                                    // The lambda only reruns when one of the keys changes. The
                                    // protection check may depend on data that is not one of the
                                    // keys, so bumping lastCheckedTimestamp is what forces the
                                    // filtering to run again. For example, with 10 channels of
                                    // which 2 are protected, the player receives a list of 8.
                                    val safeChannelsList = remember(allChannels, lastChecked) {
                                        allChannels.filter { !activationViewModel.isChannelProtected(it) }
                                    }

                                    // The player receives the current state and the filtered
                                    // channel list. Each of its callbacks forwards its arguments
                                    // unchanged to a view-model method, and the resulting state
                                    // comes back through uiState.
                                    LivePlayerScreen(
                                        state = livePlayerState,
                                        channelsList = safeChannelsList,
                                        onBack = { activationViewModel.closeLivePlayer() },
                                        onPrevious = { activationViewModel.playPreviousChannel() },
                                        onNext = { activationViewModel.playNextChannel() },
                                        onChannelSelected = { ch -> activationViewModel.playLiveChannel(ch) },
                                        onSaveProgress = { posSec, durSec, isCompleted ->
                                            activationViewModel.savePlayerEpisodeProgress(posSec, durSec, isCompleted)
                                        },
                                        onEpisodeCompletedAutoAdvance = {
                                            activationViewModel.playNextSeriesEpisodeAutomatically()
                                        },
                                        onPlayerStateUpdate = { playing, buffering, error ->
                                            activationViewModel.updatePlayerState(playing, buffering, error)
                                        },
                                        onRetryWithAlternativeExtension = { explicitExt ->
                                            activationViewModel.retryPlaybackWithAlternativeFormat(explicitExt)
                                        }
                                    )
                                } else {
                                    // No player state: leave the player section
                                    activationViewModel.closeLivePlayer()
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
