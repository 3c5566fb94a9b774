/*
 * Ends network monitoring when the Compose effect is disposed, unregistering the callback only if
 * it was registered.
 */
package sch.smkwaskita.updates

import android.net.ConnectivityManager
import android.os.Handler
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class NetworkCallbackDisposable(
    private val registered: Boolean,
    private val scope: DisposableEffectScope,
    private val handler: Handler,
    private val manager: ConnectivityManager,
    private val callback: UpdateNetworkCallback,
) : DisposableEffectResult {
    override fun dispose() {
        if (registered) runCatching { manager.unregisterNetworkCallback(callback) }
        // A null token drops every queued post, so no check posted by the callback runs after
        // disposal.
        handler.removeCallbacksAndMessages(null)
    }
}
