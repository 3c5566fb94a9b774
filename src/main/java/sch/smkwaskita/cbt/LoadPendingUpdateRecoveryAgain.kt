/*
 * Runs the same application-context pending update recovery lookup as loadPendingUpdateRecovery.
 */
package sch.smkwaskita.cbt

suspend fun MainActivity.loadPendingUpdateRecoveryAgain(): UpdateRecovery =
    pendingUpdateRecovery(applicationContext)
