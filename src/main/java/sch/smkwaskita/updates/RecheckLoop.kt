/*
 * Runs one forced check, then re-checks without end, waiting 15 s between checks until verified
 * and 5 min after that.
 */
package sch.smkwaskita.updates

import kotlinx.coroutines.delay

internal suspend fun recheckLoop(
    model: UpdateModel,
    checkDuringRecovery: Boolean,
    currentProtection: androidx.compose.runtime.State<Boolean>,
) {
    model.check(force = true, duringRecovery = checkDuringRecovery)
    while (true) {
        // Re-check less often once the install is verified.
        delay(if (model.state.value.verified) 300_000 else 15_000)
        // Periodic checks are skipped while protection is on, unless recovery checks were
        // requested.
        if (!currentProtection.value || checkDuringRecovery) {
            model.check(duringRecovery = checkDuringRecovery)
        }
    }
}
