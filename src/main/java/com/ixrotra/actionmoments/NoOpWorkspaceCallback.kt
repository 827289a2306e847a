package com.ixrotra.actionmoments

/**
 * A stateless callback that does nothing. Being an object, it is one shared instance, so it can be
 * passed wherever a no-op () -> Unit is needed without allocating anything.
 */
internal object NoOpWorkspaceCallback : Function0<Unit> {
    // Intentionally does nothing.
    override fun invoke() {
    }
}
