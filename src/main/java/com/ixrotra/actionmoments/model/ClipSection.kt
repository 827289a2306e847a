package com.ixrotra.actionmoments.model

/** Section a clip belongs to: primary or near-miss. */
enum class ClipSection {
    /**
     * Declaration order sets ordinal and compareTo, so reordering changes any sorting by section.
     */
    PRIMARY,
    NEAR_MISS
}
