/*
 * Robolectric tests for PreviewWorkspaceSectionContent. The first test renders the panel with no
 * video above a HorizontalSourcePicker, checks the empty-state text, and checks that the two
 * source buttons fire their callbacks. The second test renders the panel with a video and checks
 * that the player view holds the test's ExoPlayer and that the sound button reports a mute. Both
 * tests record their callbacks in the events list and compare it in order. The package-manager
 * rule has to run before the compose rule launches its activity.
 */
package com.ixrotra.actionmoments.ui

import android.app.Application
import android.content.ComponentName
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import androidx.media3.ui.PlayerView
import com.ixrotra.actionmoments.PlayMode
import com.ixrotra.actionmoments.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The video panel, empty with its source picker, then holding the player. */
@RunWith(RobolectricTestRunner::class)
class PreviewWorkspaceSectionContentTest {
    /** The manifest names no plain ComponentActivity, so the package manager is told of it. */
    @get:Rule(order = 0)
    val hostActivity = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // This runs as rule order 0, ahead of the compose rule that starts this activity.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val player by lazy { ExoPlayer.Builder(compose.activity).build() }
    /**
     * JUnit makes a new test instance for each test, so this list starts empty every time.
     */
    private val events = mutableListOf<String>()

    @After
    fun release() = player.release()

    /**
     * Only the video varies between tests. A null video gives the empty state. Every callback
     * except onMuteChange is a no-op, and onMuteChange records "mute=<value>" so the test can see
     * what the panel asked for.
     */
    private fun panel(video: Uri?) = PreviewWorkspaceSectionContent(
        activePlayerVideo = video, panoramaVideoInfo = null, panoramaResetNonce = 0, player = player,
        videoAspect = 16f / 9f, isPlayerPlaying = false, currentPositionMs = 0L, totalMs = 0L,
        overlayVisible = false, samplingPreviewBitmap = null, samplingPreviewLabel = null,
        scanning = false, playbackLocked = false, playMode = PlayMode.FULL, clipLoop = false,
        isMuted = false, isBasicDenoiseEnabled = false, portraitHeightCap = 420f,
        allowExpandedEmptyStateHeight = false, onResetPanoramaView = {}, onTogglePlay = {},
        onToggleFullPlay = {}, onClipLoopChange = {}, onMuteChange = { events += "mute=$it" },
        onBasicDenoiseChange = {}
    )

    private fun text(id: Int) = compose.activity.getString(id)

    @Test
    fun emptyPanelShowsItsTextAndTheSourceButtonsOpenTheirSources() {
        compose.setContent {
            Column {
                // The panel's result is called with the Box's receiver, the same way the real
                // screen places it.
                Box { panel(null)(this) }
                HorizontalSourcePicker(
                    spec = HorizontalSourcePickerSpec(1f, 1f, showExternalProBadge = false),
                    onPickLocalVideo = { events += "local" },
                    onPickExternalSource = { events += "external" }
                )
            }
        }
        compose.onNodeWithText(text(R.string.video_preview_empty)).assertIsDisplayed()
        compose.onNodeWithText(text(R.string.source_local_video_horizontal)).performClick()
        compose.onNodeWithText(text(R.string.source_external_horizontal)).performClick()
        // The list order shows that each click fired its own callback exactly once, local before
        // external.
        assertEquals(listOf("local", "external"), events)
    }

    @Test
    fun loadedVideoPlaysInThePreviewPlayerViewAndTheSoundToggleMutes() {
        compose.setContent { Box { panel(Uri.parse("file:///clip.mp4"))(this) } }
        // Once a video is given, the empty-state text is gone from the tree entirely, not just
        // hidden.
        compose.onNodeWithText(text(R.string.video_preview_empty)).assertDoesNotExist()
        val view = compose.activity.findViewById<PlayerView>(R.id.preview_player_view)
        // The safe call makes a missing view fail this assertion instead of throwing.
        assertSame(player, view?.player)
        // With isMuted=false the button is described as unmuted. Clicking it only reports
        // mute=true, because the panel gets its mute state from the caller.
        compose.onNodeWithText(text(R.string.cd_unmuted)).performClick()
        assertEquals(listOf("mute=true"), events)
    }
}
