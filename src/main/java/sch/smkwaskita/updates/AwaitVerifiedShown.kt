/*
 * Sets verifiedShown after a 650 ms pause, but only for a verified, not-required state; otherwise
 * nothing changes.
 */
package sch.smkwaskita.updates

import kotlinx.coroutines.delay

internal suspend fun awaitVerifiedShown(
    state: androidx.compose.runtime.State<UpdateState>,
    verifiedShown: androidx.compose.runtime.MutableState<Boolean>,
) {
    if (state.value.verified && !state.value.required) {
        delay(650)
        verifiedShown.value = true
    }
}
