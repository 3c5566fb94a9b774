/*
 * Latches startupComplete to true once welcome and content are ready and either work is protected
 * or the verified state has been shown; it never resets it.
 */
package sch.smkwaskita.updates

internal fun updateStartupComplete(
    contentReady: Boolean,
    protectedWork: Boolean,
    welcomeDone: androidx.compose.runtime.MutableState<Boolean>,
    state: androidx.compose.runtime.State<UpdateState>,
    verifiedShown: androidx.compose.runtime.MutableState<Boolean>,
    startupComplete: androidx.compose.runtime.MutableState<Boolean>,
) {
    if (
        welcomeDone.value &&
        contentReady &&
        (protectedWork || (state.value.verified && !state.value.required && verifiedShown.value))
    ) {
        startupComplete.value = true
    }
}
