/*
 * Starts an update check whenever a network gains validated internet. The check runs on the
 * handler's thread, and only while the lifecycle is resumed and work is unprotected or in
 * recovery.
 */
package sch.smkwaskita.updates

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import androidx.lifecycle.Lifecycle

internal class UpdateNetworkCallback(
    private val handler: Handler,
    private val lifecycle: Lifecycle,
    private val model: UpdateModel,
    private val currentProtection: androidx.compose.runtime.State<Boolean>,
    private val currentRecovery: androidx.compose.runtime.State<Boolean>,
) : ConnectivityManager.NetworkCallback() {
    override fun onCapabilitiesChanged(
        network: Network,
        capabilities: NetworkCapabilities,
    ) {
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            // Posting to the handler lets the disposable clear pending checks, and the conditions
            // are read when the post runs.
            handler.post {
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                    (
                        !currentProtection.value ||
                            currentRecovery.value
                        )
                ) {
                    // The check is forced until the state is verified.
                    model.check(
                        force = !model.state.value.verified,
                        duringRecovery = currentRecovery.value,
                    )
                }
            }
        }
    }
}
