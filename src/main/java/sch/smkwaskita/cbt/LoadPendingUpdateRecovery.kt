/*
 * Fetches the pending update recovery state through the application context, not the activity.
 */
package sch.smkwaskita.cbt

suspend fun MainActivity.loadPendingUpdateRecovery(): UpdateRecovery = pendingUpdateRecovery(applicationContext)
