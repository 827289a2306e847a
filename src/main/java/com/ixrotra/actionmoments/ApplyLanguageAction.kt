package com.ixrotra.actionmoments

import com.ixrotra.actionmoments.util.AppLanguageManager

/**
 * Hands the chosen language to the language manager, which saves it and recreates the activity.
 */
internal class ApplyLanguageAction(
    private val activity: MainActivity
) : (AppLanguageManager.Choice) -> Unit {
    override fun invoke(choice: AppLanguageManager.Choice) {
        AppLanguageManager.apply(activity, choice)
    }
}
