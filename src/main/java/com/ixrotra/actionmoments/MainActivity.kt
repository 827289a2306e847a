package com.ixrotra.actionmoments

/**
 * Private top-level constants, visible only within this file; CACHE_PROGRESS_SHARE and
 * SUSPICIOUS_LRV_SIZE_RATIO are fractions of one.
 */
private const val CHECKPOINT_SNAPSHOT_TRANSITION_MS = 1_400
private const val SQUARE_TEST_VIRTUAL_CANVAS_PX = 2400f
private const val SUSPICIOUS_LRV_SIZE_RATIO = 0.95f
private const val CACHE_PREVIEW_CAPTURE_INTERVAL_MS = 3_000L
private const val CACHE_PROGRESS_SHARE = 0.6f
private const val ANALYSIS_UI_DEBOUNCE_MS = 350L
private const val SUPPORT_SITE_URL = "https://helpdesk.example/support"
