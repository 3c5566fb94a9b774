/*
 * Serves as a DisposableEffect result: when the effect is disposed, it detaches the observer from
 * the lifecycle so no further events reach it.
 */
package sch.smkwaskita.updates

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class NotificationCenterLifecycleDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
