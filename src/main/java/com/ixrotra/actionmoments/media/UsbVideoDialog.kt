/*
 * Shows a full-screen browser of videos on an attached USB volume and hands the selected clip's
 * URI to onAnalyzeSelectedUri. It reads the videos through a Storage Access Framework tree grant
 * and lets the user preview a clip first. A polling loop recomputes a USB cache key every 1.5 s,
 * and a load effect keyed on that key, the granted tree URI and a refresh token rescans the tree.
 * Lifecycle resumes and MediaStore video changes bump that token through requestManualRefresh. A
 * scan result is discarded if the cache key changed while it ran, and an empty result shortly
 * after an attach is retried a bounded number of times. One ExoPlayer is shared by the preview
 * effects and callbacks; it is reset on each clip change and released when the dialog leaves
 * composition.
 */
package com.ixrotra.actionmoments.media

import android.content.Context
import android.content.res.Configuration
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import androidx.media3.exoplayer.ExoPlayer
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.camera.ActionMomentsVideoBrowser
import com.ixrotra.actionmoments.processing.PlaybackCache
import com.ixrotra.actionmoments.ui.MediaBrowserActionButton
import com.ixrotra.actionmoments.ui.MediaBrowserActionStyle
import com.ixrotra.actionmoments.ui.MediaBrowserHeader
import com.ixrotra.actionmoments.ui.BgLight
import com.ixrotra.actionmoments.ui.TextPrimary
import com.ixrotra.actionmoments.ui.TextSecond
import com.ixrotra.actionmoments.util.FileLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Window after a USB attach in which an empty scan result is taken as the volume still mounting
 * rather than as truly empty; the load effect checks the attach age against 0..5000 ms inclusive.
 */
private const val USB_ATTACH_EMPTY_RESULT_RETRY_WINDOW_MS = 5_000L

/**
 * Pause before bumping the refresh token to run another scan after an empty post-attach result.
 */
private const val USB_ATTACH_EMPTY_RESULT_RETRY_DELAY_MS = 700L

/**
 * Cap on empty-result retries. With 700 ms pauses, three retries add at least 2.1 s on top of scan
 * time. The counter is zeroed when the cache key changes or a scan returns videos.
 */
private const val USB_ATTACH_EMPTY_RESULT_MAX_RETRIES = 3

/**
 * Returns before any remember call when hidden, so everything below runs with visible true.
 * Remembered state is rebuilt each time the dialog reappears. permissionRefreshKey keys the
 * library, flags, retry counter and timestamps, so changing it resets them and restarts the poll
 * and load effects. Selection, playing id and overlay state are keyed on visible only and survive
 * such a change.
 */
@Composable
fun UsbVideoDialog(
    visible: Boolean,
    hasMediaAccess: Boolean,
    permissionRefreshKey: Int,
    onDismiss: () -> Unit,
    onRequestMediaAccess: () -> Unit,
    onAnalyzeSelectedUri: (Uri) -> Unit
) {
    if (!visible) return
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val spec = resolveDeviceVideoDialogSpec(DeviceVideoSource.USB)
    // Computed when its inputs change and afterwards written only by the polling loop. Null is
    // treated as no USB volume or no media access, and it gates the MediaStore observer, manual
    // refreshes and the load effect.
    val usbCacheKey = remember(context, visible, hasMediaAccess, permissionRefreshKey) {
        mutableStateOf<String?>(if (visible && hasMediaAccess) resolveUsbVideoLibraryCacheKey(context) else null)
    }
    // Persisted tree grant. It is reread on every resume, set by the picker callback, and cleared
    // when a scan throws SecurityException or the user reauthorizes.
    val safTreeUri = remember(context, visible, hasMediaAccess, permissionRefreshKey) {
        mutableStateOf<Uri?>(if (visible && hasMediaAccess) UsbSafAccess.getPersistedUsbTreeUri(context) else null)
    }
    // A cancelled picker yields null and changes nothing. The picked URI is adopted only when
    // persisting the grant succeeds, and setting safTreeUri then restarts the load effect because
    // the URI is one of its keys.
    val safLauncher: ManagedActivityResultLauncher<Uri?, Uri?> = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree()
    ) { pickedUri ->
        if (pickedUri == null) return@rememberLauncherForActivityResult
        val persisted = UsbSafAccess.persistUsbTreeUri(context, pickedUri)
        if (persisted) {
            safTreeUri.value = pickedUri
            FileLog.d("UsbVideoDialog", "saf grant accepted uri=$pickedUri")
        }
    }
    // Built once per context with autoplay on; the disposal effect at the end of this function
    // releases it.
    val previewPlayer = remember(context) {
        PlaybackCache.buildPlayer(context, "usb-video-preview").apply {
            repeatMode = Player.REPEAT_MODE_OFF
            playWhenReady = true
        }
    }
    val library = remember(visible, permissionRefreshKey) { mutableStateOf(PhoneVideoLibrary()) }
    val loading = remember(visible, permissionRefreshKey) { mutableStateOf(false) }
    val loadFailed = remember(visible, permissionRefreshKey) { mutableStateOf(false) }
    val scanProgress = remember(visible, permissionRefreshKey) { mutableStateOf<SafScanProgress?>(null) }
    // Time of the last null-to-non-null cache key change. It stays 0 until such a change is seen,
    // so a scan at dialog start gets an attach age equal to the current epoch time, which lies
    // outside the retry window.
    val lastUsbAttachedAtMs = remember(visible, permissionRefreshKey) { mutableLongStateOf(0L) }
    val emptyResultRetryCount = remember(visible, permissionRefreshKey) { mutableIntStateOf(0) }
    // Incremented to make the load effect rerun with otherwise unchanged keys. Both
    // requestManualRefresh and the empty-after-attach retry bump it.
    val refreshToken = remember(visible, permissionRefreshKey) { mutableIntStateOf(0) }
    // Time of the last accepted manual refresh; shouldTriggerPhoneVideoRefresh compares it with
    // now to rate-limit resume and MediaStore triggers.
    val lastRefreshRequestAtMs = remember(visible, permissionRefreshKey) { mutableLongStateOf(0L) }
    val selectedVideoId = remember(visible) { mutableStateOf<String?>(null) }
    val playingVideoId = remember(visible) { mutableStateOf<String?>(null) }
    val isPreviewPlaying = remember(visible) { mutableStateOf(false) }
    val previewOverlayVisible = remember(visible) { mutableStateOf(false) }
    // Bumped on each user interaction with the preview. The auto-hide effect compares it before
    // and after its delay, so a tap during the wait keeps the overlay shown.
    val previewOverlayInteractionToken = remember(visible) { mutableStateOf(0) }

    val usbVideos = library.value.usbVideos
    val selectedVideo = usbVideos.firstOrNull { it.id == selectedVideoId.value }
    // Both lookups go by id in the current list. If a rescan drops the playing clip, playingVideo
    // becomes null and the effect keyed on its id resets the player, while playingVideoId keeps
    // the old id.
    val playingVideo = usbVideos.firstOrNull { it.id == playingVideoId.value }

    // Mirrors the player's playing state into Compose state. When playback stops while a clip is
    // active, the overlay is shown so its controls come back.
    DisposableEffect(previewPlayer) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                isPreviewPlaying.value = isPlaying
                if (!isPlaying && playingVideoId.value != null) {
                    previewOverlayVisible.value = true
                }
            }
        }
        previewPlayer.addListener(listener)
        onDispose {
            previewPlayer.removeListener(listener)
            isPreviewPlaying.value = false
            previewOverlayVisible.value = false
        }
    }

    // On stop the preview is paused and the overlay shown. On resume the grant is reread and a
    // rate-limited refresh is requested, so changes made while the screen was stopped reach the
    // load effect.
    DisposableEffect(lifecycleOwner, previewPlayer) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                if (previewPlayer.isPlaying) {
                    previewPlayer.pause()
                }
                previewOverlayVisible.value = true
            } else if (event == Lifecycle.Event.ON_RESUME) {
                safTreeUri.value = UsbSafAccess.getPersistedUsbTreeUri(context)
                requestManualRefresh(
                    visible = visible,
                    hasMediaAccess = hasMediaAccess,
                    usbCacheKey = usbCacheKey,
                    lastRefreshRequestAtMs = lastRefreshRequestAtMs,
                    library = library,
                    refreshToken = refreshToken
                )
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Registers only while a USB key exists. It watches the whole external MediaStore video
    // collection including descendants, with callbacks on the main looper going through the same
    // rate limit. A new usbCacheKey value unregisters the old observer and registers a fresh one.
    DisposableEffect(visible, hasMediaAccess, usbCacheKey.value, context) {
        if (!visible || !hasMediaAccess || usbCacheKey.value == null) {
            onDispose { }
        } else {
            val handler = Handler(Looper.getMainLooper())
            val observer = object : ContentObserver(handler) {
                override fun onChange(selfChange: Boolean) {
                    requestManualRefresh(
                        visible = visible,
                        hasMediaAccess = hasMediaAccess,
                        usbCacheKey = usbCacheKey,
                        lastRefreshRequestAtMs = lastRefreshRequestAtMs,
                        library = library,
                        refreshToken = refreshToken
                    )
                }
            }
            val contentResolver = context.contentResolver
            contentResolver.registerContentObserver(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                true,
                observer
            )
            onDispose {
                contentResolver.unregisterContentObserver(observer)
            }
        }
    }

    // Keyed on the id, not the object, so a rescan that returns the same id does not restart
    // playback. A new clip first resets the player, clearing the old item and surface, then loads
    // the clip from its downloadUrl. It marks the clip playing before the listener reports it.
    LaunchedEffect(playingVideo?.id) {
        val currentPlayingVideo = playingVideo
        if (currentPlayingVideo == null) {
            resetPreviewPlayer(
                previewPlayer = previewPlayer,
                isPreviewPlaying = isPreviewPlaying,
                previewOverlayVisible = previewOverlayVisible
            )
        } else {
            resetPreviewPlayer(
                previewPlayer = previewPlayer,
                isPreviewPlaying = isPreviewPlaying,
                previewOverlayVisible = previewOverlayVisible
            )
            previewPlayer.setMediaItem(MediaItem.fromUri(currentPlayingVideo.downloadUrl))
            previewPlayer.prepare()
            previewPlayer.playWhenReady = true
            isPreviewPlaying.value = true
            previewOverlayVisible.value = true
        }
    }

    // With a clip active, the overlay is shown; while playing, it hides after 1.2 s unless the
    // token changed or playback stopped during the wait. Any key change cancels the pending delay
    // and starts this check over.
    LaunchedEffect(isPreviewPlaying.value, previewOverlayInteractionToken.value, playingVideoId.value) {
        if (playingVideoId.value == null) {
            previewOverlayVisible.value = false
            return@LaunchedEffect
        }
        val interactionToken = previewOverlayInteractionToken.value
        previewOverlayVisible.value = true
        if (!isPreviewPlaying.value) {
            return@LaunchedEffect
        }
        delay(1_200L)
        if (interactionToken == previewOverlayInteractionToken.value && isPreviewPlaying.value) {
            previewOverlayVisible.value = false
        }
    }

    // Loops until the effect is cancelled by leaving composition or by a key change. Writing a new
    // key restarts the load effect, since usbCacheKey.value is one of its keys.
    LaunchedEffect(visible, hasMediaAccess, permissionRefreshKey) {
        if (!visible || !hasMediaAccess) return@LaunchedEffect
        // Poll the USB volume for presence changes every 1.5 s.
        delay(1_500L)
        while (true) {
            val latestCacheKey = resolveUsbVideoLibraryCacheKey(context)
            if (latestCacheKey != usbCacheKey.value) {
                val timestamp = System.currentTimeMillis()
                FileLog.d(
                    "UsbVideoDialog",
                    "usb presence changed old=${usbCacheKey.value ?: "none"} new=${latestCacheKey ?: "none"}"
                )
                // Only a change from no key to a key counts as an attach and starts the retry
                // window. A switch between two non-null keys zeroes the retry count without
                // restarting the window.
                if (usbCacheKey.value == null && latestCacheKey != null) {
                    lastUsbAttachedAtMs.longValue = timestamp
                }
                emptyResultRetryCount.intValue = 0
                usbCacheKey.value = latestCacheKey
            }
            delay(1_500L)
        }
    }

    // Load pipeline. Any key change cancels a running scan. With no key, all state is cleared;
    // with no grant, an empty library is shown without an error; otherwise the tree is scanned.
    LaunchedEffect(visible, hasMediaAccess, permissionRefreshKey, usbCacheKey.value, safTreeUri.value, refreshToken.intValue) {
        if (!visible || !hasMediaAccess) return@LaunchedEffect
        val current = usbCacheKey.value
        // Clears the list, selection, playing id and player, so nothing from a removed volume
        // stays on screen.
        if (current == null) {
            library.value = PhoneVideoLibrary()
            loading.value = false
            loadFailed.value = false
            selectedVideoId.value = null
            playingVideoId.value = null
            resetPreviewPlayer(
                previewPlayer = previewPlayer,
                isPreviewPlaying = isPreviewPlaying,
                previewOverlayVisible = previewOverlayVisible
            )
            return@LaunchedEffect
        }

        // No readable USB tree granted yet; show the grant prompt instead of probing.
        val treeUri = safTreeUri.value
        if (treeUri == null) {
            library.value = PhoneVideoLibrary()
            loading.value = false
            loadFailed.value = false
            return@LaunchedEffect
        }

        // The spinner is shown only when there is nothing to display yet; refreshing a populated
        // list keeps the old videos visible during the scan.
        val shouldShowLoading = library.value.usbVideos.isEmpty()
        loading.value = shouldShowLoading
        loadFailed.value = false
        scanProgress.value = null
        val loadResult = runCatching {
            // Progress is ignored once the cache key differs from the one this scan began with. A
            // partial library replaces the current one as soon as it holds at least one video,
            // which also hides the spinner.
            loadUsbVideoLibraryFromSaf(context, treeUri) { progress, partialLibrary ->
                if (usbCacheKey.value == current) {
                    scanProgress.value = progress
                    if (partialLibrary.usbVideos.isNotEmpty()) {
                        library.value = partialLibrary
                        loading.value = false
                    }
                }
            }
        }
        val throwable = loadResult.exceptionOrNull()
        if (throwable != null) {
            // runCatching also catches the cancellation thrown when this effect is cancelled.
            // Rethrowing it lets the coroutine end instead of logging it as a load failure.
            if (throwable is CancellationException) {
                throw throwable
            }
            FileLog.w(
                "UsbVideoDialog",
                "saf load failed cacheKey=$current reason=${throwable.message ?: throwable::class.java.simpleName}",
                throwable
            )
            // Treat SecurityException as a revoked grant so the grant prompt is shown again.
            if (throwable is SecurityException) {
                UsbSafAccess.clearPersistedUsbTreeUri(context)
                safTreeUri.value = null
            }
        }
        if (usbCacheKey.value != current) {
            // USB presence changed while loading; the SAF result is stale.
            return@LaunchedEffect
        }
        // A null result here means the scan threw. After a SecurityException the grant is already
        // null, so the branch order below shows the grant prompt rather than the failure text.
        val loadedLibrary = loadResult.getOrNull()
        if (loadedLibrary == null) {
            library.value = PhoneVideoLibrary()
            loadFailed.value = true
            loading.value = false
            scanProgress.value = null
            return@LaunchedEffect
        }

        // Example: a volume attaches at time T and a scan returns empty at T+1200 ms with the
        // count at 0, so retry 1 runs after 700 ms. A fourth empty result, or any empty result
        // more than 5000 ms after the attach, is accepted as truly empty. A negative age also
        // fails the range check.
        val attachAgeMs = System.currentTimeMillis() - lastUsbAttachedAtMs.longValue
        val shouldRetryForAttachDelay =
            loadedLibrary.usbVideos.isEmpty() &&
                emptyResultRetryCount.intValue < USB_ATTACH_EMPTY_RESULT_MAX_RETRIES &&
                attachAgeMs in 0..USB_ATTACH_EMPTY_RESULT_RETRY_WINDOW_MS

        if (shouldRetryForAttachDelay) {
            emptyResultRetryCount.intValue += 1
            loading.value = true
            FileLog.d(
                "UsbVideoDialog",
                "saf load empty after attach cacheKey=$current attachAgeMs=$attachAgeMs retry=${emptyResultRetryCount.intValue}"
            )
            delay(USB_ATTACH_EMPTY_RESULT_RETRY_DELAY_MS)
            // The new token value relaunches this effect, so this run ends right away. loading
            // stays true, which keeps the spinner up between attempts.
            refreshToken.intValue = refreshToken.intValue + 1
            return@LaunchedEffect
        }

        FileLog.d("UsbVideoDialog", "saf load success cacheKey=$current loadedUsb=${loadedLibrary.usbVideos.size}")
        library.value = loadedLibrary
        loadFailed.value = false
        // The retry count is kept on an empty result, so once the cap is reached, later empty
        // scans within the window are accepted without waiting.
        if (loadedLibrary.usbVideos.isNotEmpty()) {
            emptyResultRetryCount.intValue = 0
        }
        loading.value = false
        scanProgress.value = null
    }

    // Always enabled here, because the early return guarantees visible is true.
    BackHandler(enabled = visible, onBack = onDismiss)

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = BgLight
    ) {
        val configuration = LocalConfiguration.current
        // In landscape the column skips the navigation bar inset and pads only for the status bar.
        val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        Column(
            modifier = if (isLandscape) {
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
            horizontalAlignment = Alignment.Start
        ) {
            // Analyze is disabled when nothing is selected or the selected id is not in the
            // current list. On click it clears the preview before handing over the clip's
            // downloadUrl parsed as a Uri.
            MediaBrowserHeader(
                title = stringResource(spec.titleResId),
                onDismiss = onDismiss,
                supportingText = stringResource(spec.descriptionResId),
                actionsContent = {
                    MediaBrowserActionButton(
                        label = stringResource(R.string.media_browser_analyze),
                        enabled = selectedVideo != null,
                        style = MediaBrowserActionStyle.Primary,
                        onClick = {
                            val video = selectedVideo ?: return@MediaBrowserActionButton
                            resetPreviewPlayer(
                                previewPlayer = previewPlayer,
                                isPreviewPlaying = isPreviewPlaying,
                                previewOverlayVisible = previewOverlayVisible
                            )
                            onAnalyzeSelectedUri(Uri.parse(video.downloadUrl))
                        }
                    )
                }
            )
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(top = 0.dp, bottom = 12.dp)
            ) {
                // Branch order sets precedence: missing permission, then no USB key with no
                // videos, missing grant, spinner, failure, empty list, and finally the browser. A
                // populated list whose key became null falls through to the grant check instead of
                // the empty state.
                when {
                    !hasMediaAccess -> {
                        PhoneVideoPermissionPrompt(onRequestMediaAccess = onRequestMediaAccess)
                    }

                    usbVideos.isEmpty() && usbCacheKey.value == null -> {
                        PhoneVideoEmptyState(text = stringResource(spec.emptyResId))
                    }

                    safTreeUri.value == null -> {
                        UsbSafGrantPrompt(
                            onGrant = { launchSafPicker(context, safLauncher) }
                        )
                    }

                    loading.value -> {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                CircularProgressIndicator()
                                // Before the scanner's first progress report the spec's loading
                                // text is shown; afterwards the text counts directories visited
                                // and videos found.
                                val progress = scanProgress.value
                                Text(
                                    text = if (progress != null) {
                                        stringResource(
                                            R.string.usb_saf_scanning_progress,
                                            progress.dirsVisited,
                                            progress.videosFound
                                        )
                                    } else {
                                        stringResource(spec.loadingResId)
                                    },
                                    color = TextSecond,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    }

                    loadFailed.value -> {
                        // Reauthorize drops the stored grant before opening the picker. If the
                        // picker is then cancelled, the grant prompt is shown in place of this
                        // failure view.
                        UsbVideoEmptyWithReauth(
                            text = stringResource(spec.loadFailedResId),
                            onReauthorize = {
                                UsbSafAccess.clearPersistedUsbTreeUri(context)
                                safTreeUri.value = null
                                launchSafPicker(context, safLauncher)
                            }
                        )
                    }

                    usbVideos.isEmpty() -> {
                        PhoneVideoEmptyState(text = stringResource(spec.emptyResId))
                    }

                    else -> {
                        // A preview tap bumps the interaction token and sets the playing id, and a
                        // changed id starts the clip-loading effect. The toggle callback only
                        // pauses; the listener then records the stop and the overlay stays shown.
                        ActionMomentsVideoBrowser(
                            videos = usbVideos,
                            selectedVideoId = selectedVideoId.value,
                            playingVideoId = playingVideoId.value,
                            isPreviewPlaying = isPreviewPlaying.value,
                            overlayVisible = previewOverlayVisible.value,
                            player = previewPlayer,
                            onPreviewVideo = { videoId ->
                                previewOverlayInteractionToken.value = previewOverlayInteractionToken.value + 1
                                previewOverlayVisible.value = true
                                playingVideoId.value = videoId
                            },
                            onTogglePlaying = {
                                previewPlayer.pause()
                                isPreviewPlaying.value = false
                                previewOverlayInteractionToken.value = previewOverlayInteractionToken.value + 1
                                previewOverlayVisible.value = true
                            },
                            onSelectVideo = { videoId -> selectedVideoId.value = videoId },
                            modifier = Modifier.fillMaxSize(),
                            scrollResetKey = usbVideos.firstOrNull()?.id ?: usbCacheKey.value,
                        )
                    }
                }
            }
        }
    }

    // On leaving composition, fully resets the shared player and then releases it.
    DisposableEffect(Unit) {
        onDispose {
            resetPreviewPlayer(
                previewPlayer = previewPlayer,
                isPreviewPlaying = isPreviewPlaying,
                previewOverlayVisible = previewOverlayVisible
            )
            previewPlayer.release()
        }
    }
}

/**
 * Opens the system folder picker, passing the USB volume start location from
 * resolveUsbVolumeInitialPickerUri, which may be null. Launch errors are logged and swallowed, so
 * the current prompt stays on screen.
 */
private fun launchSafPicker(
    context: android.content.Context,
    safLauncher: ManagedActivityResultLauncher<Uri?, Uri?>
) {
    val initialUri: Uri? = resolveUsbVolumeInitialPickerUri(context)
    runCatching {
        safLauncher.launch(initialUri)
    }.onFailure { throwable ->
        FileLog.w(
            "UsbVideoDialog",
            "saf launcher failed reason=${throwable.message ?: throwable::class.java.simpleName}",
            throwable
        )
    }
}

/**
 * Turns autoplay off before the other steps so a pending prepare cannot start playback. It then
 * pauses, detaches the video surface, drops the playlist and stops the player, and sets both
 * Compose flags to false. On an idle player it only re-clears that state.
 */
private fun resetPreviewPlayer(
    previewPlayer: ExoPlayer,
    isPreviewPlaying: MutableState<Boolean>,
    previewOverlayVisible: MutableState<Boolean>
) {
    previewPlayer.playWhenReady = false
    if (previewPlayer.isPlaying) {
        previewPlayer.pause()
    }
    previewPlayer.clearVideoSurface()
    previewPlayer.clearMediaItems()
    previewPlayer.stop()
    isPreviewPlaying.value = false
    previewOverlayVisible.value = false
}

/**
 * Shared by the resume observer and the MediaStore observer. It does nothing without a USB key,
 * and shouldTriggerPhoneVideoRefresh decides from now and the last accepted time whether to
 * proceed. An accepted request records its time and bumps the token, restarting the load effect.
 */
private fun requestManualRefresh(
    visible: Boolean,
    hasMediaAccess: Boolean,
    usbCacheKey: MutableState<String?>,
    lastRefreshRequestAtMs: MutableLongState,
    library: MutableState<PhoneVideoLibrary>,
    refreshToken: MutableIntState
) {
    if (!visible || !hasMediaAccess || usbCacheKey.value == null) return
    val timestamp = System.currentTimeMillis()
    if (!shouldTriggerPhoneVideoRefresh(timestamp, lastRefreshRequestAtMs.longValue)) return
    lastRefreshRequestAtMs.longValue = timestamp
    FileLog.d(
        "UsbVideoDialog",
        "manual refresh cacheKey=${usbCacheKey.value} currentUsbCount=${library.value.usbVideos.size}"
    )
    refreshToken.intValue += 1
}

/**
 * Centered title, body and primary button; the button calls onGrant, which here opens the folder
 * picker.
 */
@Composable
private fun UsbSafGrantPrompt(onGrant: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(R.string.usb_saf_grant_title),
                color = TextPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Text(
                text = stringResource(R.string.usb_saf_grant_body),
                color = TextSecond,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(4.dp))
            MediaBrowserActionButton(
                label = stringResource(R.string.usb_saf_grant_action),
                enabled = true,
                style = MediaBrowserActionStyle.Primary,
                onClick = onGrant
            )
        }
    }
}

/**
 * Centered failure text with a secondary button that calls onReauthorize.
 */
@Composable
private fun UsbVideoEmptyWithReauth(
    text: String,
    onReauthorize: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = text,
                color = TextSecond,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(4.dp))
            MediaBrowserActionButton(
                label = stringResource(R.string.usb_saf_reauthorize_action),
                enabled = true,
                style = MediaBrowserActionStyle.Secondary,
                onClick = onReauthorize
            )
        }
    }
}
