/*
 * Runs one exam attempt on the client by pairing a local journal with remote command, state and
 * content services. open settles a pending transfer and any leftover attempt for another exam,
 * starts a new attempt when no grant exists, and checks server status against the grant. It then
 * reconciles answers into canonical and pages through the questions. transfer and recoverUnlock
 * each send one command, clear canonical and then re-enter open. Writes go through flushGuard,
 * flushOne, flushEvents and submit, which take a request from the journal and pass the server
 * response back to it; a pending guard stops answer flushes.
 */
package sch.smkwaskita.cbt

import android.graphics.Bitmap
import org.json.JSONObject

/**
 * When guardProcess is set, open passes it to the journal's guard entry before reporting the
 * guard.
 */
class ExamEngine(
    val journal: AttemptJournal,
    private val commands: AttemptCommands,
    private val state: AttemptStateApi,
    private val content: AttemptContentApi,
    private val guardProcess: String? = null,
) {
    /**
     * A single budget is shared by reconcile and by every question page fetch in open.
     */
    private val loadBudget = AttemptLoadBudget()
    /**
     * Holds the last status read from the server; a fresh start resets it to null.
     */
    var latest: AttemptStatus? = null; private set
    /**
     * Holds the server's reconciled answers keyed by question id; it is emptied on every new
     * start, transfer or recovery so answers from an earlier grant cannot remain.
     */
    var canonical: Map<String, AnswerDraft> = emptyMap(); private set

    fun open(exam: String, token: String?, resumeExisting: Boolean = false): Pair<AttemptStatus, List<NativeQuestion>> {
        // A transfer still pending without a grant is settled first; a closed one for this exam ends here.
        if (journal.hasTransfer() && journal.grant() == null) {
            resolvePendingTransfer()?.let { (resolved, _) ->
                if (resolved == exam) throw ApiFailure("ATTEMPT_CLOSED")
            }
        }
        // An unfinished grant for a different exam is archived only if the server reports that
        // attempt as completed, closed or deleted under the journal's exam; in every other case
        // opening another exam fails.
        if (journal.examId() != null && journal.examId() != exam && journal.grant() != null && journal.receipt() == null) {
            val grant = requireNotNull(journal.grant())
            val resolution = state.resolution(grant.attemptId)
            if (resolution.second != journal.examId() || resolution.first !in setOf(
                    "completed",
                    "closed",
                    "deleted",
                )
            ) throw ApiFailure("ACTIVE_ATTEMPT_EXISTS")
            journal.archiveUnavailable(
                grant,
                resolution.first,
                if (resolution.first == "completed") {
                    // Only a completed attempt is archived with its receipt, while closed or
                    // deleted ones get null.
                    receiptJson(state.receipt(grant.attemptId))
                } else {
                    null
                },
            )
        }
        if (journal.hasTransfer() && journal.examId() == exam) return transfer(exam, null)
        // Resuming needs an existing grant, or else a pending start key for this same exam.
        if (resumeExisting && journal.grant() == null &&
            (journal.examId() != exam || journal.pendingStartKey() == null)
        ) throw ApiFailure("WRITER_RECOVERY_REQUIRED")
        if (journal.examId() != exam || journal.grant() == null) {
            latest = null
            canonical = emptyMap()
            val start = journal.start(exam, token)
            try {
                journal.acceptStart(
                    commands.send(
                        "exams/$exam/attempts",
                        "",
                        start.getString("key"),
                        start.getString("body"),
                    ),
                )
            } catch (failure: ApiFailure) {
                // These codes are final refusals, so the journal discards the pending start; other
                // failures are rethrown without touching the journal here.
                if (failure.code in setOf(
                        "APP_UPDATE_REQUIRED",
                        "EXAM_TOKEN_INVALID",
                        "DEADLINE_EXCEEDED",
                        "CONTENT_UNSUPPORTED",
                        "SESSION_CONFIGURATION_INVALID",
                        "MAKEUP_ASSIGNED",
                        "SESSION_NOT_OPEN",
                        "PROGRAM_NOT_OPEN",
                        "STARTS_DISABLED",
                        "NATIVE_DISABLED",
                        "NOT_ELIGIBLE",
                        "STUDENT_SYNC_REQUIRED",
                        "YEAR_INACTIVE",
                        "NOT_FOUND",
                        "ATTEMPTS_EXHAUSTED",
                    )
                ) {
                    journal.rejectedStart()
                }
                throw failure
            }
        }
        val grant = requireNotNull(journal.grant())
        // This first read happens before the guard is entered, so an attempt that already has a
        // receipt never enters the guard.
        val current = state.status(grant.attemptId)
        if (current.receiptAvailable) {
            latest = current
            journal.acceptReceipt(receiptJson(state.receipt(grant.attemptId)))
            return current to emptyList()
        }
        guardProcess?.let(journal::enterGuard)
        // Guard reporting is attempted before the second status read, so the status reflects any
        // guard the server accepted.
        reportGuardBeforeStatus()
        val status = state.status(grant.attemptId)
        latest = status
        if (status.receiptAvailable) {
            journal.acceptReceipt(receiptJson(state.receipt(grant.attemptId)))
            return status to emptyList()
        }
        // A recorded recovery takes over here, and recoverUnlock calls open again once the server
        // accepts it.
        if (journal.hasRecovery()) return recoverUnlock()
        if (journal.hasGuard() || status.locked || status.expired || status.status != "in_progress") return status to emptyList()
        // The grant stores its epoch as a string, so the server's number is compared as text.
        if (status.epoch.toString() != grant.epoch || status.snapshot != grant.snapshot) throw ApiFailure("WRITER_CONFLICT")
        // A batch already in flight is sent before reconciling so that the server's answers
        // include it.
        if (journal.hasFlight()) flushOne()
        val reconciled = state.reconcile(grant, loadBudget)
        canonical = reconciled.answers.associate {
            it.questionId to AnswerDraft(
                it.options.toSet(),
                it.text.orEmpty(),
                it.doubtful,
            )
        }
        // Pages are fetched until next is null. With a total of 20, pages of 15 and 10 reach 25
        // and fail on the second page.
        val questions = mutableListOf<NativeQuestion>()
        var cursor: String? = null
        do {
            loadBudget.await(false)
            val page = content.questions(grant, cursor)
            questions += page.items
            cursor = page.next
            if (questions.size > reconciled.status.total) throw ApiFailure("CONTENT_UNAVAILABLE")
        } while (cursor != null)
        // The question count must equal the total, and the question ids must match the reconciled
        // answer ids exactly.
        if (questions.size != reconciled.status.total || questions.map { it.id }
                .toSet() != canonical.keys
        ) throw ApiFailure("CONTENT_UNAVAILABLE")
        journal.reconciled(reconciled.status)
        latest = reconciled.status
        return reconciled.status to questions
    }

    /**
     * Returns the exam and its resolution once archived; it returns null when there is nothing
     * pending or the server still reports the transfer as open.
     */
    fun resolvePendingTransfer(): Pair<String, String>? {
        if (!journal.hasTransfer() || journal.grant() != null) return null
        val exam = requireNotNull(journal.examId())
        val key = requireNotNull(journal.pendingTransferKey())
        val resolution = state.transferResolution(exam, key)
        if (resolution !in setOf("completed", "closed", "deleted")) return null
        journal.archivePendingTransfer(key, resolution)
        return exam to resolution
    }

    fun transfer(exam: String, code: String?): Pair<AttemptStatus, List<NativeQuestion>> {
        // If the current grant already has a receipt, no transfer command is sent.
        if (journal.grant() != null) {
            val current = status()
            if (current.receiptAvailable) return current to emptyList()
        }
        val transfer = journal.transfer(exam, code)
        journal.acceptTransfer(
            commands.send(
                "exams/$exam/transfer",
                "",
                transfer.getString("key"),
                transfer.getString("body"),
            ),
        )
        canonical = emptyMap()
        return open(exam, null, false)
    }

    /**
     * Recovery needs the server epoch to be exactly one above the grant's epoch. With a grant
     * epoch of "4", only a server epoch of 5 qualifies.
     */
    fun canRecover(s: AttemptStatus): Boolean {
        val grant = journal.grant() ?: return false
        return !s.locked && !s.expired && s.status == "in_progress" &&
            !s.receiptAvailable &&
            s.id == grant.attemptId && s.snapshot == grant.snapshot &&
            s.epoch == grant.epoch.toLong() + 1L
    }

    fun recoverUnlock(): Pair<AttemptStatus, List<NativeQuestion>> {
        val grant = requireNotNull(journal.grant())
        val current = status()
        if (current.receiptAvailable) return current to emptyList()
        // The checks run in a fixed order: receipt first, then closed, then expired, then
        // eligibility.
        if (current.status != "in_progress") throw ApiFailure("ATTEMPT_CLOSED")
        if (current.expired) throw ApiFailure("DEADLINE_EXCEEDED")
        if (!canRecover(current)) {
            throw ApiFailure(if (current.locked) "ATTEMPT_LOCKED" else "WRITER_RECOVERY_REQUIRED")
        }
        val recovery = journal.recovery()
        journal.acceptRecovery(
            commands.send(
                "attempts/${grant.attemptId}/recover-unlock",
                recovery.getString("epoch"),
                recovery.getString("key"),
                recovery.getString("body"),
            ),
        )
        canonical = emptyMap()
        return open(requireNotNull(journal.examId()), null, false)
    }

    private fun reportGuardBeforeStatus() {
        try {
            flushGuard()
        } catch (failure: ApiFailure) {
            // These refusals leave the guard request unsent without aborting the caller's status
            // read; any other failure propagates.
            if (failure.code !in setOf(
                    "ATTEMPT_CLOSED",
                    "DEADLINE_EXCEEDED",
                    "WRITER_CONFLICT",
                    "ATTEMPT_LOCKED",
                    "SESSION_NOT_OPEN",
                    "CHANNEL_NOT_ALLOWED",
                )
            ) throw failure
        }
    }

    fun flushGuard() {
        // Does nothing when the journal has no guard request.
        val guard = journal.guardRequest() ?: return
        val response = commands.send(
            "attempts/${guard.getString("attempt")}/guard",
            guard.getString("epoch"),
            guard.getString("key"),
            guard.getString("body"),
        )
        verifiedAck {
            journal.acceptGuard(response)
        }
    }

    /**
     * Returns true only when a batch was sent and acknowledged.
     */
    fun flushOne(): Boolean {
        if (journal.hasGuard()) throw ApiFailure("GUARD_PENDING")
        if (journal.receipt() != null) return false
        val batch = journal.batch() ?: return false
        val grant = requireNotNull(journal.grant())
        val response = commands.send(
            "attempts/${grant.attemptId}/answers",
            grant.epoch,
            batch.getString("key"),
            batch.getString("body"),
        )
        verifiedAck {
            journal.acknowledge(response)
        }
        return true
    }

    fun flushEvents(): Boolean {
        // The attempt id and epoch come from the event batch itself rather than from the grant.
        val batch = journal.eventBatch() ?: return false
        journal.acknowledgeEvents(
            commands.send(
                "attempts/${batch.getString("attempt_id")}/events",
                batch.getString("epoch"),
                batch.getString("key"),
                batch.getString("body"),
            ),
        )
        return true
    }

    fun status(): AttemptStatus {
        // While a guard request is pending, status is read first so that a receipt can be stored
        // without sending the guard.
        if (journal.guardRequest() != null) {
            val pending = state.status(requireNotNull(journal.grant()).attemptId)
            latest = pending
            if (pending.receiptAvailable) {
                journal.acceptReceipt(receiptJson(state.receipt(pending.id)))
                return pending
            }
        }
        reportGuardBeforeStatus()
        val current = state.status(requireNotNull(journal.grant()).attemptId)
        latest = current
        if (current.receiptAvailable) journal.acceptReceipt(receiptJson(state.receipt(current.id)))
        return current
    }

    fun submit() {
        var rounds = 0
        // Batches are drained before submitting; a 1001st successful flush aborts the loop.
        while (flushOne()) if (++rounds > 1000) throw ApiFailure("COMMAND_UNAVAILABLE")
        val grant = requireNotNull(journal.grant())
        val submission = journal.submission()
        val response = commands.send(
            "attempts/${grant.attemptId}/submit",
            grant.epoch,
            submission.getString("key"),
            submission.getString("body"),
        )
        val receipt = state.receipt(grant.attemptId)
        // The stored receipt must carry the id that the submit response returned.
        if (receipt.id != response.getString("receipt_id")) throw ApiFailure("STATE_UNAVAILABLE")
        journal.acceptReceipt(receiptJson(receipt))
    }

    fun image(media: QuestionMedia): Bitmap =
        content.image(requireNotNull(journal.grant()), media)

    /**
     * Any non-ApiFailure thrown while the journal accepts a response becomes COMMAND_ACK_INVALID;
     * ApiFailure passes through unchanged.
     */
    private inline fun verifiedAck(accept: () -> Unit) {
        try {
            accept()
        } catch (failure: ApiFailure) {
            throw failure
        } catch (error: Exception) {
            throw ApiFailure("COMMAND_ACK_INVALID")
        }
    }

    companion object {
        /**
         * Writes the receipt in the shape that the journal's acceptReceipt and archive calls take,
         * with the submission time as its string form.
         */
        fun receiptJson(r: SubmissionReceipt): JSONObject = JSONObject()
            .put("receipt_id", r.id)
            .put("attempt_id", r.attemptId)
            .put("submitted_at", r.submittedAt.toString())
            .put("accepted_revision", r.revision)
            .put("answered_total", r.answered)
            .put("question_total", r.total)
            .put("reason", r.reason)
            .put("grading_state", r.gradingState)
    }
}
