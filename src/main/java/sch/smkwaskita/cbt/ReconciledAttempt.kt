/*
 * Bundles an attempt status with its answers, and toString prints neither field.
 */
package sch.smkwaskita.cbt

class ReconciledAttempt(
    val status: AttemptStatus,
    val answers: List<CanonicalAnswer>
) {
    override fun toString() = "ReconciledAttempt(redacted)"
}
