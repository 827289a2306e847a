package com.ixrotra.actionmoments

import com.ixrotra.actionmoments.util.AppLanguageManager

/**
 * A null choice is passed through unchanged to the language manager.
 */
private class ApplyLanguageAction(
    private val activity: MainActivity
) : (AppLanguageManager.Choice?) -> Unit {
    override fun invoke(choice: AppLanguageManager.Choice?) {
        AppLanguageManager.apply(activity, choice)
    }
}
