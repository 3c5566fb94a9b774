package sch.smkwaskita.updates

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Takes the PackageInstaller result broadcast for a session that UpdateInstaller.start committed.
 */
class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = UpdateInstaller.receive(context, intent)
}
