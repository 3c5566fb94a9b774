/*
 * Immutable snapshot of an exam attempt: its counters, deadline with expiry and lock flags,
 * answered-of-total progress and receipt availability.
 */
package sch.smkwaskita.cbt

import java.time.Instant

data class AttemptStatus(
    val id: String,
    val examId: String,
    val status: String,
    val revision: Long,
    val epoch: Long,
    val snapshot: String,
    val deadline: Instant,
    val expired: Boolean,
    val locked: Boolean,
    val answered: Int,
    val total: Int,
    val receiptAvailable: Boolean,
)
