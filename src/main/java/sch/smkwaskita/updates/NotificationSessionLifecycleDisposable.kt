/*
 * Removes the observer from the lifecycle when this DisposableEffect result is disposed, so the
 * observer stops getting events after it leaves composition.
 */
package sch.smkwaskita.updates

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class NotificationSessionLifecycleDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
