/*
 * Shows a full-screen picker of the device's stored videos, lets the user preview one in a shared
 * player, and passes the selected video's Uri to onAnalyzeSelectedUri. Loading is driven by the
 * refreshGeneration counter: the load effect is keyed on it, and requestLibraryRefresh increments
 * it on lifecycle resume or on MediaStore changes, at most once per throttle interval. The first
 * load blocks with a spinner and clears selection and playback. Later loads keep the current list
 * on screen and show an inline notice instead. Playback runs from playingVideoId to the media-item
 * effect, then to the player listener's isPlaying, then to the effect that hides the overlay.
 */
package com.ixrotra.actionmoments.media

import android.content.res.Configuration
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.camera.ActionMomentsVideoBrowser
import com.ixrotra.actionmoments.processing.PlaybackCache
import com.ixrotra.actionmoments.ui.MediaBrowserActionButton
import com.ixrotra.actionmoments.ui.MediaBrowserActionStyle
import com.ixrotra.actionmoments.ui.MediaBrowserHeader
import com.ixrotra.actionmoments.ui.BgLight
import com.ixrotra.actionmoments.ui.TextPrimary
import com.ixrotra.actionmoments.ui.TextSecond
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Minimum gap between accepted refresh requests: a request 800 ms after the last accepted one is
 * dropped, and one 1,200 ms after it passes.
 */
private const val PHONE_VIDEO_REFRESH_THROTTLE_MS = 1_200L

@Composable
fun PhoneVideoDialog(
    visible: Boolean,
    hasMediaAccess: Boolean,
    permissionRefreshKey: Int,
    onDismiss: () -> Unit,
    onRequestMediaAccess: () -> Unit,
    onAnalyzeSelectedUri: (Uri) -> Unit,
) {
    // Returning here leaves every remembered value below out of composition, so showing the dialog
    // again starts from fresh state. Past this check visible is always true, so the visible keys
    // used below never change while the dialog is shown.
    if (!visible) return

    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // One player per context is reused for every preview. With repeat off, a preview stops at its
    // end and the listener reports it as not playing.
    val previewPlayer = remember(context) {
        PlaybackCache.buildPlayer(context, "phone-video-preview").apply {
            repeatMode = Player.REPEAT_MODE_OFF
            playWhenReady = true
        }
    }
    // State keyed on permissionRefreshKey resets when that key changes, so hasLoadedOnce returns
    // to false and the next load blocks again.
    var library by remember(permissionRefreshKey, visible) { mutableStateOf(PhoneVideoLibrary()) }
    // Starts equal to hasMediaAccess so the spinner appears on the first frame, before the load
    // effect has run.
    var loading by remember(permissionRefreshKey, visible, hasMediaAccess) { mutableStateOf(hasMediaAccess) }
    var loadFailed by remember(permissionRefreshKey, visible) { mutableStateOf(false) }
    var hasLoadedOnce by remember(permissionRefreshKey, visible) { mutableStateOf(false) }
    var refreshGeneration by remember(permissionRefreshKey, visible) { mutableIntStateOf(0) }
    var lastRefreshRequestAtMs by remember(permissionRefreshKey, visible) { mutableLongStateOf(0L) }
    var showInlineRefreshIndicator by remember(permissionRefreshKey, visible) { mutableStateOf(false) }
    // Selection and playback are keyed only on visible, so they survive a permissionRefreshKey
    // change, unlike the library state above.
    var selectedVideoId by remember(visible) { mutableStateOf<String?>(null) }
    var playingVideoId by remember(visible) { mutableStateOf<String?>(null) }
    var isPreviewPlaying by remember(visible) { mutableStateOf(false) }
    var previewOverlayVisible by remember(visible) { mutableStateOf(false) }
    // Incremented on each preview interaction to restart the overlay auto-hide timer.
    var previewOverlayInteractionToken by remember(visible) { mutableStateOf(0) }
    val currentVideos = library.localVideos
    // Both items are looked up by id in the current list. If a refresh drops that video, they
    // become null, which disables Analyze and lets the playback effect stop the player.
    val selectedItem = currentVideos.firstOrNull { it.id == selectedVideoId }
    val playingItem = currentVideos.firstOrNull { it.id == playingVideoId }
    val dialogSpec = resolveDeviceVideoDialogSpec(DeviceVideoSource.LOCAL)

    DisposableEffect(previewPlayer) {
        // Copies the player's real playing state into Compose state, including stops at the end of
        // a video or after a pause.
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                isPreviewPlaying = isPlaying
            }
        }
        previewPlayer.addListener(listener)
        onDispose {
            previewPlayer.removeListener(listener)
        }
    }

    DisposableEffect(lifecycleOwner, previewPlayer) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                if (previewPlayer.isPlaying) {
                    previewPlayer.pause()
                }
                previewOverlayVisible = true
            } else if (event == Lifecycle.Event.ON_RESUME && shouldTriggerPhoneVideoResumeRefresh(hasLoadedOnce)) {
                requestLibraryRefresh(
                    visible = visible,
                    hasMediaAccess = hasMediaAccess,
                    lastRefreshRequestAtMs = lastRefreshRequestAtMs,
                    hasLoadedOnce = hasLoadedOnce,
                    updateShowInlineRefreshIndicator = { showInlineRefreshIndicator = it },
                    updateLastRefreshRequestAtMs = { lastRefreshRequestAtMs = it },
                    updateRefreshGeneration = { refreshGeneration += 1 },
                )
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Reload the library whenever the device's video collection changes.
    DisposableEffect(visible, hasMediaAccess, context) {
        if (!visible || !hasMediaAccess) {
            onDispose { }
        } else {
            // A main-looper handler makes onChange run on the main thread, where these Compose
            // state writes happen.
            val handler = Handler(Looper.getMainLooper())
            val observer = object : ContentObserver(handler) {
                override fun onChange(selfChange: Boolean) {
                    requestLibraryRefresh(
                        visible = visible,
                        hasMediaAccess = hasMediaAccess,
                        lastRefreshRequestAtMs = lastRefreshRequestAtMs,
                        hasLoadedOnce = hasLoadedOnce,
                        updateShowInlineRefreshIndicator = { showInlineRefreshIndicator = it },
                        updateLastRefreshRequestAtMs = { lastRefreshRequestAtMs = it },
                        updateRefreshGeneration = { refreshGeneration += 1 },
                    )
                }
            }
            // Passing true also reports changes to individual video Uris under the collection, not
            // only the collection Uri itself.
            context.contentResolver.registerContentObserver(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                true,
                observer,
            )
            onDispose {
                context.contentResolver.unregisterContentObserver(observer)
            }
        }
    }

    // Keyed on the id rather than the item, so a refresh that keeps the same video playing does
    // not reload or interrupt it.
    LaunchedEffect(playingItem?.id) {
        if (playingItem == null) {
            previewPlayer.stop()
            previewPlayer.clearMediaItems()
            isPreviewPlaying = false
            previewOverlayVisible = false
        } else {
            previewPlayer.setMediaItem(MediaItem.fromUri(playingItem.downloadUrl))
            previewPlayer.prepare()
            previewPlayer.playWhenReady = true
            // Set before the listener reports, so the overlay effect starts its hide timer right
            // away.
            isPreviewPlaying = true
            previewOverlayVisible = true
        }
    }

    // Shows the preview overlay and hides it again after a short delay while playback runs.
    LaunchedEffect(isPreviewPlaying, previewOverlayInteractionToken, playingVideoId) {
        if (playingVideoId == null) {
            previewOverlayVisible = false
            return@LaunchedEffect
        }
        // Changing the token restarts this effect and cancels the pending delay. Example: playback
        // starts at 0 ms, a tap at 900 ms restarts the timer, and the overlay hides at 2,100 ms
        // instead of 1,200 ms.
        val token = previewOverlayInteractionToken
        previewOverlayVisible = true
        // While paused, the overlay stays visible with no timeout.
        if (!isPreviewPlaying) return@LaunchedEffect
        delay(1_200)
        if (token == previewOverlayInteractionToken && isPreviewPlaying) {
            previewOverlayVisible = false
        }
    }

    // Each refreshGeneration increment cancels any load still running and starts a new one.
    LaunchedEffect(visible, permissionRefreshKey, hasMediaAccess, refreshGeneration) {
        if (!visible || !hasMediaAccess) return@LaunchedEffect

        // Only the first load blocks and resets selection. Later loads keep the user's choice when
        // the same id is still present.
        val blockingLoad = !hasLoadedOnce
        loading = blockingLoad
        loadFailed = false
        if (blockingLoad) {
            selectedVideoId = null
            playingVideoId = null
        }

        // runCatching also catches coroutine cancellation, so it is rethrown. A load superseded by
        // a newer generation then never marks failure, sets hasLoadedOnce, or clears the
        // indicators.
        runCatching {
            loadPhoneVideoLibrary(context)
        }.onSuccess { result ->
            library = result
        }.onFailure { error ->
            if (error is CancellationException) throw error
            // Failure is shown only when nothing was ever loaded. A failed refresh keeps the
            // previous list on screen.
            loadFailed = library.localVideos.isEmpty() && library.usbVideos.isEmpty()
        }

        // Set after success or failure, so later refreshes are non-blocking even when the first
        // load failed.
        hasLoadedOnce = true
        loading = false
        showInlineRefreshIndicator = false
    }

    BackHandler(enabled = visible, onBack = onDismiss)

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = BgLight,
    ) {
        val configuration = LocalConfiguration.current
        Column(
            modifier = if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
            } else {
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PhoneVideoTopBar(
                title = stringResource(dialogSpec.titleResId),
                description = stringResource(dialogSpec.descriptionResId),
                analyzeEnabled = selectedItem != null,
                showRefreshIndicator = showInlineRefreshIndicator,
                onDismiss = onDismiss,
                onAnalyzeSelected = {
                    selectedItem?.let { onAnalyzeSelectedUri(Uri.parse(it.downloadUrl)) }
                },
            )

            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
            ) {
                // Order matters: missing access wins over everything, the spinner over failure,
                // and failure over the empty message.
                when {
                    !hasMediaAccess -> PhoneVideoPermissionPrompt(onRequestMediaAccess = onRequestMediaAccess)
                    loading -> {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                CircularProgressIndicator()
                                Text(
                                    text = stringResource(dialogSpec.loadingResId),
                                    color = TextSecond,
                                )
                            }
                        }
                    }
                    loadFailed -> PhoneVideoEmptyState(stringResource(dialogSpec.loadFailedResId))
                    currentVideos.isEmpty() -> PhoneVideoEmptyState(stringResource(dialogSpec.emptyResId))
                    else -> ActionMomentsVideoBrowser(
                        videos = currentVideos,
                        selectedVideoId = selectedVideoId,
                        playingVideoId = playingVideoId,
                        isPreviewPlaying = isPreviewPlaying,
                        overlayVisible = previewOverlayVisible,
                        player = previewPlayer,
                        onPreviewVideo = { videoId ->
                            previewOverlayInteractionToken += 1
                            previewOverlayVisible = true
                            playingVideoId = videoId
                        },
                        onTogglePlaying = {
                            previewPlayer.pause()
                            isPreviewPlaying = false
                            previewOverlayInteractionToken += 1
                            previewOverlayVisible = true
                        },
                        onSelectVideo = { selectedVideoId = it },
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        }
    }
}

// Bumps the refresh generation, throttled unless forced.
internal fun requestLibraryRefresh(
    visible: Boolean,
    hasMediaAccess: Boolean,
    lastRefreshRequestAtMs: Long,
    hasLoadedOnce: Boolean,
    updateShowInlineRefreshIndicator: (Boolean) -> Unit,
    updateLastRefreshRequestAtMs: (Long) -> Unit,
    updateRefreshGeneration: () -> Unit,
    force: Boolean = false,
    showIndicatorIfAlreadyLoaded: Boolean = true,
) {
    // Requests are ignored while the dialog is hidden or media access is missing.
    if (!visible || !hasMediaAccess) return
    val now = System.currentTimeMillis()
    // force skips the throttle. Example: with the last accepted request at 10,000 ms, a request at
    // 10,500 ms is dropped because 500 < 1,200. The stored time stays at 10,000, so a request at
    // 11,200 ms passes.
    if (!force && !shouldTriggerPhoneVideoRefresh(nowMs = now, lastRefreshAtMs = lastRefreshRequestAtMs)) {
        return
    }
    // Only accepted requests move the timestamp, so dropped ones never push the next allowed time
    // later.
    updateLastRefreshRequestAtMs(now)
    // The inline notice appears only once a load has finished, since the first load shows the
    // spinner instead. The load effect clears it when it completes.
    if (showIndicatorIfAlreadyLoaded && hasLoadedOnce) {
        updateShowInlineRefreshIndicator(true)
    }
    // Incrementing the generation is what restarts the load effect.
    updateRefreshGeneration()
}

/**
 * Header with the dialog title, a description, and a single Analyze action, plus a small
 * refreshing notice shown below it during background reloads.
 */
@Composable
private fun PhoneVideoTopBar(
    title: String,
    description: String,
    analyzeEnabled: Boolean,
    showRefreshIndicator: Boolean,
    onDismiss: () -> Unit,
    onAnalyzeSelected: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        MediaBrowserHeader(
            title = title,
            onDismiss = onDismiss,
            supportingText = description,
            actionsContent = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    MediaBrowserActionButton(
                        label = stringResource(R.string.phone_video_action_analyze),
                        enabled = analyzeEnabled,
                        style = MediaBrowserActionStyle.Primary,
                        onClick = onAnalyzeSelected,
                    )
                }
            },
        )
        if (showRefreshIndicator) {
            Text(
                text = stringResource(R.string.phone_video_refreshing_downloaded),
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
                color = TextSecond,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
        }
    }
}

fun shouldTriggerPhoneVideoRefresh(
    nowMs: Long,
    lastRefreshAtMs: Long,
    minIntervalMs: Long = PHONE_VIDEO_REFRESH_THROTTLE_MS,
): Boolean {
    // A zero timestamp means no refresh has been accepted yet, so the first request always passes.
    // Otherwise the elapsed time must reach minIntervalMs: for example, 1,200 ms elapsed passes
    // and 1,199 ms does not.
    return lastRefreshAtMs == 0L || nowMs - lastRefreshAtMs >= minIntervalMs
}

/**
 * Resume refreshes are allowed only after a first load has completed.
 */
fun shouldTriggerPhoneVideoResumeRefresh(hasLoadedOnce: Boolean): Boolean {
    return hasLoadedOnce
}

/**
 * Shown in place of the list when media access is missing. Its button calls onRequestMediaAccess.
 */
@Composable
fun PhoneVideoPermissionPrompt(onRequestMediaAccess: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = stringResource(R.string.phone_video_permission_title),
                color = TextPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                text = stringResource(R.string.phone_video_permission_body),
                color = TextSecond,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(4.dp))
            MediaBrowserActionButton(
                label = stringResource(R.string.phone_video_permission_action),
                enabled = true,
                style = MediaBrowserActionStyle.Primary,
                onClick = onRequestMediaAccess,
            )
        }
    }
}

/**
 * Centered message used for both a failed first load and an empty library.
 */
@Composable
fun PhoneVideoEmptyState(text: String) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 24.dp),
            color = TextSecond,
            textAlign = TextAlign.Center,
        )
    }
}
