/*
 * Wraps formatMs as a singleton (Long) -> String function object.
 */
package com.ixrotra.actionmoments

object FormatMsFunction : (Long) -> String {
    override fun invoke(p1: Long): String {
        return formatMs(p1)
    }
}
