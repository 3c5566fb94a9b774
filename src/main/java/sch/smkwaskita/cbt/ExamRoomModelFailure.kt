/*
 * Records a failure diagnostic; only ApiFailure errors supply a reference, others pass null.
 */
package sch.smkwaskita.cbt

internal suspend fun reportFailure(journal: AttemptJournal, code: String, error: Exception) {
    journal.failureDiagnostic(code, (error as? ApiFailure)?.reference)
}
