/*
 * Builds a bare activity, creates the unlock manager on it and checks the starting state:
 * unlocked, complimentary, and no purchase or restore offered. It then calls start, purchase and
 * restore, checks that the state equals the first snapshot, and disposes of the manager.
 */
package com.ixrotra.actionmoments.billing

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** This flavour has no billing client; premium is complimentary and the store calls do nothing. */
@RunWith(RobolectricTestRunner::class)
class PremiumUnlockManagerTest {
    @Test
    fun startsUnlockedWithComplimentaryAccessAndPurchaseOrRestoreChangeNothing() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = PremiumUnlockManager(activity)
        val initial = manager.uiState
        assertTrue(initial.isUnlocked)
        assertTrue(initial.isComplimentaryAccess)
        assertFalse(initial.canPurchase)
        assertFalse(initial.canRestore)

        manager.start()
        manager.purchase(activity)
        manager.restorePurchases()

        assertEquals(initial, manager.uiState)
        manager.dispose()
    }
}
