/*
 * Plays one stream in a full-screen Media3 ExoPlayer and reports what happens through callbacks.
 * One player is remembered for the screen's time in composition and released on dispose. Each new
 * streamUrl resets the local error, buffering and ended flags and loads the item. For movies and
 * episodes it also starts a loop that saves the position every ten seconds. The listener turns
 * playback and error events into onPlayerStateUpdate calls. When a non-live item ends, it is saved
 * as finished, and a series also asks to auto-advance. The error overlay's retry requests the
 * other container extension, and live playback adds a channel list.
 */
package com.example.ui.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.example.R
import com.example.domain.model.ContentType
import com.example.domain.model.LiveStreamChannel
import com.example.ui.theme.AppSpacing
import com.example.ui.theme.TvPrimaryBlue
import com.example.ui.theme.TvSurface
import com.example.ui.theme.TvTextSecondary
import kotlinx.coroutines.delay

/** How often a movie or episode position is saved while it plays. */
private const val PROGRESS_SAVE_INTERVAL_MS = 10_000L

/**
 * The extension the retry asks for: live streams swap HLS (m3u8) and MPEG-TS (ts), movies and
 * episodes swap mp4 and mkv. Anything unknown falls to the first choice of its kind.
 */
internal fun alternativeExtension(contentType: ContentType, currentExtension: String): String {
    // Trimming and lowercasing first makes " M3U8 " match "m3u8".
    val ext = currentExtension.trim().lowercase()
    // For live TV, "m3u8" becomes "ts" and every other value, "ts" included, becomes "m3u8". For
    // example, "flv" becomes "m3u8".
    return if (contentType == ContentType.LIVE_TV) {
        if (ext == "m3u8") "ts" else "m3u8"
    } else {
        // For movies and episodes, "mp4" becomes "mkv" and anything else becomes "mp4". For
        // example, "avi" and "mkv" both become "mp4".
        if (ext == "mp4") "mkv" else "mp4"
    }
}

/**
 * Full-screen player for a live channel, a movie or a series episode. One ExoPlayer lives as long
 * as this screen; a new state.streamUrl replaces its media item. Playing, buffering and errors go
 * back through onPlayerStateUpdate; movies and episodes save their position through
 * onSaveProgress.
 */
@Composable
fun LivePlayerScreen(
    state: LivePlayerState,
    channelsList: List<LiveStreamChannel>,
    onBack: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onChannelSelected: (LiveStreamChannel) -> Unit,
    onSaveProgress: (Long, Long, Boolean) -> Unit,
    onEpisodeCompletedAutoAdvance: () -> Unit,
    onPlayerStateUpdate: (Boolean, Boolean, String?) -> Unit,
    onRetryWithAlternativeExtension: (String?) -> Unit
) {
    // The context is needed to build the player and, later, to format the error string in
    // onPlayerError.
    val context = LocalContext.current
    // isLive is read from the state of each composition. It decides the start position, the
    // progress loop, the skip buttons and the channel list.
    val isLive = state.contentType == ContentType.LIVE_TV
    // remember keeps one player across recompositions. Without it, every recomposition would build
    // a new ExoPlayer and lose playback.
    val player = remember { ExoPlayer.Builder(context).build() }

    // The listener and the dispose block outlive recompositions, so they read the latest values
    // through these.
    val currentState by rememberUpdatedState(state)
    // The callback wrappers let the listener, built once in DisposableEffect, call the newest
    // lambdas the parent passed in.
    val currentOnSaveProgress by rememberUpdatedState(onSaveProgress)
    val currentOnAutoAdvance by rememberUpdatedState(onEpisodeCompletedAutoAdvance)
    val currentOnPlayerStateUpdate by rememberUpdatedState(onPlayerStateUpdate)

    // playerError holds the formatted message of the last onPlayerError. It is cleared only when a
    // new streamUrl loads.
    var playerError by remember { mutableStateOf<String?>(null) }
    // isBuffering starts true, so the spinner shows before the player reports its first state.
    var isBuffering by remember { mutableStateOf(true) }
    // Set once the current item ended, so a later save does not mark it unfinished again.
    var endedReported by remember { mutableStateOf(false) }

    // Saves the position of a movie or episode; live channels and unknown durations save nothing.
    fun saveProgress() {
        // endedReported blocks saves after the end was recorded. Otherwise a back press or dispose
        // after the end would overwrite the finished save with an unfinished one.
        if (currentState.contentType == ContentType.LIVE_TV || endedReported) return
        // Duration is C.TIME_UNSET until the player knows it, for example before the stream is
        // prepared.
        val durationMs = player.duration
        if (durationMs == C.TIME_UNSET || durationMs <= 0) return
        // Positions go out in whole seconds, truncated. For example, a position of 125400 ms in a
        // 3600000 ms item saves (125, 3600, false).
        currentOnSaveProgress(player.currentPosition / 1000, durationMs / 1000, false)
    }

    // The effect is keyed on the player, which never changes, so the listener is added once and
    // removed only when the screen leaves composition.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // The buffering flag is read from the player here, not from isBuffering, so this
                // call sees the player's own current state.
                currentOnPlayerStateUpdate(isPlaying, player.playbackState == Player.STATE_BUFFERING, playerError)
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Every state change updates the spinner flag and reports it, together with the
                // current isPlaying and the last error.
                isBuffering = playbackState == Player.STATE_BUFFERING
                currentOnPlayerStateUpdate(player.isPlaying, isBuffering, playerError)
                // The end is handled once per item: endedReported is set before the save, and live
                // channels never count as finished.
                if (playbackState == Player.STATE_ENDED && currentState.contentType != ContentType.LIVE_TV && !endedReported) {
                    endedReported = true
                    // For example, a 3600000 ms duration saves (3600, 3600, true). If the duration
                    // is unknown, the current position in seconds stands in for both values.
                    val durationSec = player.duration.takeIf { it != C.TIME_UNSET && it > 0 }?.div(1000) ?: (player.currentPosition / 1000)
                    currentOnSaveProgress(durationSec, durationSec, true)
                    // Only SERIES content auto-advances; a movie that ends stays on this screen.
                    if (currentState.contentType == ContentType.SERIES) currentOnAutoAdvance()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // The message falls back to the error code name when the exception has no message.
                val message = context.getString(R.string.player_error_playback, error.message ?: error.errorCodeName)
                playerError = message
                // Clearing isBuffering lets the error overlay show without the spinner behind it,
                // since both read the same box.
                isBuffering = false
                currentOnPlayerStateUpdate(false, false, message)
            }
        }
        // The listener must be registered before the LaunchedEffect prepares the media, or the
        // first state changes could be missed. This effect is declared first in the composition.
        player.addListener(listener)
        // The last position is saved before release, while the player can still report its
        // position and duration. The listener is then removed and the player released.
        onDispose {
            saveProgress()
            player.removeListener(listener)
            player.release()
        }
    }

    // A new URL (another channel, the next episode or the retry's other extension) starts over.
    LaunchedEffect(state.streamUrl) {
        // Resetting the three flags lets the new item report its own errors, its own end and a
        // fresh spinner.
        playerError = null
        endedReported = false
        isBuffering = true
        // Building the item from the URI alone leaves the format to the player.
        val itemBuilder = MediaItem.Builder().setUri(state.streamUrl)
        // Only an m3u8 extension sets the HLS MIME type. Other extensions leave the type to be
        // found from the URI and stream.
        if (state.containerExtension.equals("m3u8", ignoreCase = true)) itemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8)
        // Live streams always start at 0. Other content resumes at startPositionMs, clamped so a
        // negative value such as -500 starts at 0.
        val startMs = if (isLive) 0L else state.startPositionMs.coerceAtLeast(0L)
        // Setting a new item replaces the previous one on the same player.
        player.setMediaItem(itemBuilder.build(), startMs)
        player.prepare()
        // playWhenReady starts playback as soon as enough is buffered after prepare.
        player.playWhenReady = true
        // For live content the effect ends here. For other content the loop runs until streamUrl
        // changes or the screen leaves composition, which cancels it at the delay.
        if (!isLive) {
            while (true) {
                delay(PROGRESS_SAVE_INTERVAL_MS)
                // A paused player skips the save, so the stored position stays the last played
                // one.
                if (player.isPlaying) saveProgress()
            }
        }
    }

    // The back arrow and the system back both go through goBack, so either one saves the position
    // before leaving.
    val goBack = {
        saveProgress()
        onBack()
    }
    // BackHandler intercepts the system back press while this screen is composed.
    BackHandler(onBack = goBack)

    // A player error takes precedence over an error passed in through the state.
    val errorMessage = playerError ?: state.errorMessage

    // The layout is a Row of the video area, which takes the remaining width, and, for live
    // content, a 240 dp channel column.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        Row(modifier = Modifier.fillMaxSize()) {
            // The video box holds the player view, the spinner, the top bar and the error overlay,
            // drawn in that order, so later ones sit on top.
            Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                // The factory runs once, so the view stays attached to the same remembered player.
                AndroidView(
                    factory = { ctx -> PlayerView(ctx).apply { this.player = player } },
                    modifier = Modifier.fillMaxSize()
                )

                // The spinner is hidden whenever any error is shown, even if the player still
                // reports buffering.
                if (isBuffering && errorMessage == null) {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = TvPrimaryBlue
                    )
                }

                // Top bar: back, title and, for live channels, previous / next.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0x99000000))
                        .padding(horizontal = AppSpacing.sm, vertical = AppSpacing.xs),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The top bar's back arrow uses goBack, not onBack, so the position is saved
                    // on this path too.
                    IconButton(onClick = goBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.btn_back),
                            tint = Color.White
                        )
                    }
                    // The title takes the free width and ends with an ellipsis, so it cannot push
                    // the skip buttons off the bar.
                    Text(
                        text = state.title,
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    // The previous and next buttons exist only for live content and just call the
                    // parent's callbacks.
                    if (isLive) {
                        IconButton(onClick = onPrevious) {
                            Icon(Icons.Filled.SkipPrevious, contentDescription = stringResource(R.string.player_previous_channel), tint = Color.White)
                        }
                        IconButton(onClick = onNext) {
                            Icon(Icons.Filled.SkipNext, contentDescription = stringResource(R.string.player_next_channel), tint = Color.White)
                        }
                    }
                }

                // The overlay shows as long as either error source holds a message. A new
                // streamUrl clears only the player's own error.
                if (errorMessage != null) {
                    Column(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .background(Color(0xCC000000))
                            .padding(AppSpacing.xl)
                            .testTag("player_error"),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(AppSpacing.md)
                    ) {
                        // The text is the merged message, so it can come from the player or from
                        // the state.
                        Text(text = errorMessage, color = Color.White, fontSize = 14.sp)
                        // The retry does not reload the stream here. It passes the swapped
                        // extension to the parent, which is expected to produce a new streamUrl.
                        Button(
                            onClick = {
                                onRetryWithAlternativeExtension(
                                    alternativeExtension(state.contentType, state.containerExtension)
                                )
                            },
                            modifier = Modifier.testTag("player_retry")
                        ) {
                            // The retry label is a plain resource string.
                            Text(stringResource(R.string.btn_retry))
                        }
                    }
                }
            }

            // An empty channel list hides the whole side column, so the video takes the full
            // width.
            if (isLive && channelsList.isNotEmpty()) {
                // The side column has a fixed 240 dp width and the full height.
                Column(
                    modifier = Modifier
                        .width(240.dp)
                        .fillMaxHeight()
                        .background(TvSurface)
                ) {
                    // The header of the side column is a plain resource string.
                    Text(
                        text = stringResource(R.string.lbl_channels),
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(AppSpacing.md)
                    )
                    // The list fills the rest of the column under the header.
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Items have no key, so they are tracked by position in channelsList.
                        items(channelsList) { channel ->
                            val isCurrent = channel.streamId == state.channel?.streamId
                            // The current channel, matched by streamId against state.channel, gets
                            // bold white text on the primary blue. The background comes before
                            // clickable and padding, so the highlight and the tap target cover the
                            // whole padded row.
                            Text(
                                text = channel.name,
                                color = if (isCurrent) Color.White else TvTextSecondary,
                                fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(if (isCurrent) TvPrimaryBlue else Color.Transparent)
                                    .clickable { onChannelSelected(channel) }
                                    .padding(horizontal = AppSpacing.md, vertical = AppSpacing.sm)
                            )
                        }
                    }
                }
            }
        }
    }
}
