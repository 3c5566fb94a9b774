/*
 * Applies the protection flag to the model, then runs the re-check loop while resumed if work is
 * unprotected or recovery checks are wanted.
 */
package sch.smkwaskita.updates

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

internal suspend fun runProtectedWork(
    model: UpdateModel,
    protectedWork: Boolean,
    checkDuringRecovery: Boolean,
    lifecycle: Lifecycle,
    currentProtection: androidx.compose.runtime.State<Boolean>,
) {
    model.protect(protectedWork)
    if (!protectedWork || checkDuringRecovery) {
        // This suspends until the lifecycle is destroyed, cancelling the loop on leaving RESUMED
        // and restarting it, with a fresh forced check, on each resume.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            recheckLoop(
                model = model,
                checkDuringRecovery = checkDuringRecovery,
                currentProtection = currentProtection,
            )
        }
    }
}
