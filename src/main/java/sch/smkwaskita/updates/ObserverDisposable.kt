/*
 * Detaches a lifecycle observer when the Compose effect is disposed, so it stops receiving events
 * once the composition leaves.
 */
package sch.smkwaskita.updates

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

internal class ObserverDisposable(
    private val lifecycle: androidx.lifecycle.Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
