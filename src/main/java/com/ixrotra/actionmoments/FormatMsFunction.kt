/*
 * Exposes formatMs as a private function object of type (Long) -> String.
 */
package com.ixrotra.actionmoments

private object FormatMsFunction : (Long) -> String {
    override fun invoke(ms: Long): String {
        return formatMs(ms)
    }
}
