package com.ixrotra.actionmoments.ui

/** How an analysis samples the video; stored by name under the "sampling_mode" preference. */
enum class SamplingMode {
    /**
     * The preference holds this name, so renaming the constant stops saved values from matching
     * it.
     */
    GOLDEN_RECURSIVE,
}
