/*
 * Launches MainActivity with no intent data on a 411×891 dp screen and checks that the empty
 * preview text and the three entry controls (local video, external source, analyse) are all
 * displayed.
 */
package com.ixrotra.actionmoments

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The start: MainActivity shows the workspace with the source picker. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Reads strings from the application context, so the lookups match the texts the activity
     * renders in the default configuration.
     */
    private fun text(id: Int) = ApplicationProvider.getApplicationContext<ActionMomentsApp>().getString(id)

    @Test
    fun showsTheWorkspaceWithTheSourcePicker() {
        rule.onNodeWithText(text(R.string.video_preview_empty)).assertIsDisplayed()
        rule.onNodeWithText(text(R.string.source_local_video_horizontal)).assertIsDisplayed()
        rule.onNodeWithText(text(R.string.source_external_horizontal)).assertIsDisplayed()
        rule.onNodeWithText(text(R.string.analysis_action_analyze)).assertIsDisplayed()
    }
}
