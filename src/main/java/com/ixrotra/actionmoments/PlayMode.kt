package com.ixrotra.actionmoments

/** What the preview player plays: the whole video or the chosen candidate clip. */
enum class PlayMode {
    FULL,
    /**
     * Timeline seeks are ignored in CLIP mode; only FULL accepts them.
     */
    CLIP,
}
