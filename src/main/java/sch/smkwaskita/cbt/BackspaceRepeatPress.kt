/*
 * Runs a held-backspace press: it starts a coroutine that deletes through the shared callback and
 * stops it when the press ends. The shared flag is cleared at each press and set once the first
 * timed deletion fires, which marks a hold rather than a tap.
 */
package sch.smkwaskita.cbt

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private class BackspaceRepeatPress(
    private val repeated: Ref.BooleanRef,
    private val scope: CoroutineScope,
    private val latestDelete: State<(Int) -> Unit>
) {
    suspend operator fun invoke(pressScope: PressGestureScope, offset: Offset) {
        repeated.element = false
        // While held: after a pause delete one character, then keep deleting three at a time.
        val job = scope.launch {
            delay(450)
            repeated.element = true
            // The callback is read from State on each call, so a callback replaced during the hold
            // takes effect immediately.
            latestDelete.value(1)
            delay(100)
            while (isActive) {
                latestDelete.value(3)
                delay(100)
            }
        }

        try {
            pressScope.tryAwaitRelease()
        } finally {
            // Cancelling in finally stops deleting whether the press is released or the gesture is
            // cancelled.
            job.cancel()
        }
    }
}
