/*
 * Value record of one attempt's submission: timing, revision, answer counts and grading state.
 */
package sch.smkwaskita.cbt

import java.time.Instant

data class SubmissionReceipt(val id: String, val attemptId: String, val submittedAt: Instant, val revision: Long, val answered: Int, val total: Int, val reason: String, val gradingState: String)
