/*
 * Handles the result of a permission request by re-checking read access instead of trusting the
 * returned map. It then bumps a counter that observers can key on to refresh.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.media.hasPhoneVideoReadAccess

internal class PhoneVideoPermissionResultAction(
    private val activity: MainActivity,
    private val hasPhoneVideoAccess: MutableState<Boolean>,
    private val phoneVideoPermissionRefreshKey: MutableIntState
) : (Map<String, Boolean>) -> Unit {
    /**
     * The grant map is ignored, so partial grants are judged only by hasPhoneVideoReadAccess.
     */
    override fun invoke(it: Map<String, Boolean>) {
        hasPhoneVideoAccess.value = hasPhoneVideoReadAccess(activity)
        phoneVideoPermissionRefreshKey.intValue += 1
    }
}
