package com.ixrotra.actionmoments.ui

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.ixrotra.actionmoments.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 33: the help screen shows its sections; its buttons close help and open the full help site. */
@RunWith(RobolectricTestRunner::class)
class HelpScreenTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** The host's manifest has no ComponentActivity, which the compose rule starts. */
    @get:Rule(order = 0)
    val hostActivity = object : ExternalResource() {
        override fun before() {
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Test
    fun showsItsSectionsAndItsButtonsCallTheirCallbacks() {
        var closed = 0
        var openedFullHelp = 0
        compose.setContent { HelpScreen(onClose = { closed++ }, onOpenFullHelp = { openedFullHelp++ }) }

        listOf(
            R.string.help_section_start,
            R.string.help_section_workspace,
            R.string.help_section_camera,
            R.string.help_section_faq,
            R.string.help_section_more
        ).forEach { compose.onNodeWithText(context.getString(it)).performScrollTo().assertIsDisplayed() }
        compose.onNodeWithText(context.getString(R.string.help_workspace_preview_play_title)).assertExists()

        compose.onNodeWithText(context.getString(R.string.help_open_support)).performScrollTo().performClick()
        assertEquals(1, openedFullHelp)
        assertEquals(0, closed)
        compose.onNodeWithContentDescription(context.getString(R.string.cd_close_help)).performScrollTo().performClick()
        assertEquals(1, closed)
    }
}
