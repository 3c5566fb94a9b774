/*
 * Holds the exam room's UI state in a StateFlow and moves it forward with an ExamEngine. enter
 * runs the open, reload, recover or transfer work; opened installs the questions and drafts; loop
 * then ticks once a second while the room is active and has no receipt. All edits through change
 * are ignored once the room is inactive. generation and photoGeneration are bumped on close, on
 * re-entry or on a photo list reload, so loaders holding an older value can drop their results.
 * Reports about focus, window, pinning and layout all end in protect. protect charges
 * InterruptionGrace and can raise a guard, which the journal records and the next status read
 * sends.
 */
package sch.smkwaskita.cbt

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import sch.smkwaskita.cbt.auth.AuthCoordinator

/**
 * The exam room: one ExamEngine per student journal, the once-a-second loop that syncs answers,
 * polls status and health and counts the interruption budget. Engine work runs one call at a time
 * on Dispatchers.IO.
 */
internal class ExamRoomModel(application: Application) : AndroidViewModel(application) {
    /**
     * Internal so that package functions handed this model can update it. Writing value directly
     * skips the active check that change applies.
     */
    internal val mutable = MutableStateFlow(ExamRoomState())
    val state: StateFlow<ExamRoomState> = mutable.asStateFlow()
    /**
     * Each enter and close increments it. Work captures the value at its start and compares it
     * before writing, so results from a closed or replaced session are discarded.
     */
    internal var generation = 0
    /**
     * Also bumped by every loadAnswerPhotos, so a photo list reload outdates image loads that were
     * started against the older list.
     */
    internal var photoGeneration = 0
    /**
     * Most actions return early while this is null; reload closes the room instead.
     */
    internal var engine: ExamEngine? = null
    internal var owner: String? = null
    internal var selected: Exam? = null
    private val app = application
    private val auth = AuthCoordinator.get(application)
    internal val api = AttemptStateApi(auth)
    internal val photos = AnswerPhotoApi(auth)
    private val commands = AttemptCommandApi(auth)
    internal var photoOutbox: PhotoOutbox? = null
    /**
     * False when no outbox exists yet.
     */
    internal val photoStorageFailed get() = photoOutbox?.hasStorageFailure() == true
    /**
     * io blocks run one after another under this lock. edit, foreground, the observation in
     * protect and failure reports reach Dispatchers.IO without it.
     */
    private val lock = Mutex()
    private val grace = InterruptionGrace()
    /**
     * The budget key ("attemptId:epoch") that the grace counter currently belongs to, or null
     * before any grant.
     */
    private var graceGrant: String? = null
    private var session: Job? = null
    private var away = false
    /**
     * Starts true, so pinning only counts as lost after pinning(false) is reported.
     */
    private var pinned = true
    private var multiWindow = false
    private var windowUnsafe = false
    /**
     * Used as the interruption cause only while windowUnsafe is true.
     */
    private var windowReason = "focus_loss"

    /**
     * A fresh ExamRoomState replaces the old one, so drafts, photos and errors of a previous exam
     * disappear before openResult runs.
     */
    fun open(student: Student, exam: Exam, token: String?) {
        selected = exam
        enter(ExamRoomState(active = true, title = exam.title, busy = true)) { openResult(this, student, exam, token) }
    }

    /**
     * These three differ only in what reloadResult receives: transfer passes the normalized code,
     * and recover sets the recover flag.
     */
    fun retry() = reload(null, false)

    fun recover() = reload(null, true)

    fun transfer(code: String) = reload(normalizeTransferCode(code), false)

    fun edit(id: String, draft: AnswerDraft) {
        val e = engine ?: return
        // An id that is not among the loaded questions is ignored and leaves the state untouched.
        val question = mutable.value.questions.firstOrNull { it.id == id } ?: return
        // The draft shows at once, and localWrites counts writes still in flight. The decrement
        // below runs after both success and ordinary failure, but a cancelled write rethrows and
        // skips it.
        change { it.copy(drafts = it.drafts + (id to draft), localWrites = it.localWrites + 1) }
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { editAnswer(e, id, draft, question) }
            } catch (error: CancellationException) { throw error } catch (error: Exception) { fail(error, false) }
            change { it.copy(localWrites = it.localWrites - 1, pending = e.journal.pendingCount()) }
        }
    }

    fun navigate(index: Int) {
        // Clamps to the question list: index 12 with 10 questions gives 9, and an empty list gives
        // 0.
        change { it.copy(index = index.coerceIn(0, maxOf(0, it.questions.lastIndex))) }
        loadPhotoImages()
    }

    fun submit() {
        change { it.copy(busy = true, sendingFinal = true) }
        viewModelScope.launch {
            try {
                io { submitExam(this@ExamRoomModel) }
                // fresh = true clears the error fields and derives blocked only from the journal
                // and this status; a receipt makes blocked false.
                show(null, true)
            } catch (error: CancellationException) { throw error } catch (error: Exception) { fail(error, false) }
        }
    }

    /**
     * Both photo actions stage through their helper and then upload within one locked io block
     * (see sendPhoto).
     */
    fun photo(questionId: String, jpeg: ByteArray?, photoId: String?) =
        sendPhoto { e -> stagePhoto(this, e, questionId, photoId, jpeg) }

    fun retryPhoto() = sendPhoto { retryPhotoPending(this) }

    /**
     * Empty when no engine or journal exists yet.
     */
    fun archivedAnswers(): Map<String, AnswerDraft> = engine?.journal?.finalEvidence().orEmpty()

    fun continueExam() {
        val e = engine ?: return
        val revision = grace.revision
        // checkingProtection is cleared after success and after ordinary failure. A failure leaves
        // shielded as it was.
        change { it.copy(checkingProtection = true) }
        viewModelScope.launch {
            try {
                val status = io { continueExamStatus(e) }
                // Only the cover the student saw is lifted; a newer one needs its own continue.
                if (grace.continueVerified(revision)) change { it.copy(shielded = false) }
                // Not fresh, so a block that is already in place stays.
                show(status, false)
            } catch (error: CancellationException) { throw error } catch (error: Exception) { fail(error, false) }
            change { it.copy(checkingProtection = false) }
        }
    }

    /**
     * The window protection's report. A focus loss while the activity is away counts as leaving
     * the app; otherwise it only covers the questions.
     */
    fun environment(unsafe: Boolean, reason: String) {
        windowUnsafe = unsafe
        windowReason = reason
        protect()
    }

    fun foreground(resumed: Boolean) {
        away = !resumed
        val e = engine
        val grant = e?.journal?.grant()
        val now = SystemClock.elapsedRealtime()
        // The resume or pause is written to the journal with the timestamp taken above, when the
        // report arrived. This needs a grant and an active room, and a write error is ignored.
        if (e != null && grant != null && mutable.value.active) viewModelScope.launch(Dispatchers.IO) {
            try { e.journal.observe(grant, resumed, now) } catch (_: Exception) {}
        }
        protect()
    }

    /**
     * This only changes the cause recorded while away, from background to multi_window. It does
     * not make the window unsafe by itself.
     */
    fun layoutMode(multiWindow: Boolean) {
        this.multiWindow = multiWindow
        protect()
    }

    fun pinning(active: Boolean) {
        pinned = active
        protect()
    }

    /**
     * Cancelling the session stops enter's work and its loop. The bumped generations make any
     * loader that is still running drop its results.
     */
    fun close() {
        session?.cancel()
        generation++
        photoGeneration++
        mutable.value = ExamRoomState()
    }

    fun returnToDetailOnInvalidToken() = close()

    /**
     * Passes a snapshot of the questions and the current generation, so the loader can tell
     * whether the room was closed or re-entered meanwhile.
     */
    fun loadImages() {
        val e = engine ?: return
        val questions = mutable.value.questions
        val current = generation
        viewModelScope.launch { loadImages(questions, this@ExamRoomModel, current, e) }
    }

    fun loadPhotoImages() {
        val grant = engine?.journal?.grant() ?: return
        val s = mutable.value
        val question = s.questions.getOrNull(s.index)?.id
        val current = generation
        val photoCurrent = photoGeneration
        viewModelScope.launch {
            // Only photos of the question being shown that are not yet decoded are fetched, one at
            // a time. A failed fetch is skipped and the rest still load.
            for (photo in s.answerPhotos.filter { it.question == question && it.id !in s.photoImages }) {
                val bitmap = try {
                    withContext(Dispatchers.IO) { loadPhotoBitmap(this@ExamRoomModel, grant, photo) }
                } catch (error: CancellationException) { throw error } catch (_: Exception) { null } ?: continue
                // Checked after each fetch: a close, a re-entry or a photo list reload during the
                // fetch ends the loop without a write.
                if (current != generation || photoCurrent != photoGeneration) return@launch
                change { it.copy(photoImages = it.photoImages + (photo.id to bitmap)) }
            }
        }
    }

    /**
     * Non-suspending, for AttemptJournal: whether any photo outbox of the attempt, in any epoch,
     * still holds a change. Unreadable storage counts as pending so nothing is dropped.
     */
    fun pendingPhotoEvidence(owner: String, attemptId: String): Boolean = try {
        // An epoch counts as pending when its stored JSON has a "body" field. A store that reads
        // as null counts as empty.
        EncryptedAttemptStore.photoEpochs(app, owner, attemptId).any { epoch ->
            EncryptedAttemptStore(app, owner, attemptId, photoEpoch = epoch).read()
                ?.let(::JSONObject)?.has("body") == true
        }
    } catch (_: Exception) { true }

    suspend fun updateRecovery(): UpdateRecovery =
        withContext(Dispatchers.IO) { pendingUpdateRecovery(app) }

    /**
     * A null studentId or any read error gives an empty list; cancellation still propagates.
     */
    suspend fun localEvidence(studentId: String?): List<LocalAnswerEvidence> = try {
        studentId?.let { withContext(Dispatchers.IO) { readLocalAnswerEvidence(app, it) } }.orEmpty()
    } catch (error: CancellationException) { throw error } catch (_: Exception) { emptyList() }

    suspend fun recoverStartup(studentId: String?, confirmMissingKey: String?): RecoveryNotice = try {
        studentId?.let { inspectStored(it, confirmMissingKey) } ?: RecoveryNotice()
    } catch (error: CancellationException) { throw error } catch (error: Exception) {
        // Maps known failure codes to specific messages; any other code gets the general message.
        RecoveryNotice(when (examFailureCode(error)) {
            "ARCHIVE_FULL" -> "Arsip simpanan di HP sudah penuh. Hubungi pengawas untuk pemeriksaan; jangan hapus data aplikasi."
            "LOCAL_STORAGE_FAILED" -> "Simpanan di HP belum dapat dibaca atau disimpan. Periksa ruang penyimpanan dan hubungi pengawas; jangan hapus data aplikasi."
            "LOGIN_REQUIRED" -> "Masuk kembali dengan akun pemilik simpanan untuk memeriksa statusnya. Jawaban di HP tetap dilindungi."
            else -> "Status simpanan belum dapat diperiksa. Periksa koneksi, lalu coba lagi. Jawaban di HP tetap dilindungi."
        })
    }

    /**
     * Asks the server about the student's stored attempt (or pending start). One the server has
     * ended is archived with its unsent answers; one it cannot find is archived only once the
     * student confirms that key.
     */
    suspend fun inspectStored(studentId: String, confirmMissingKey: String?): RecoveryNotice = io {
        // Reuses the open engine's journal when it belongs to this student; otherwise the
        // student's stored journal is opened directly, with photo evidence checked through
        // pendingPhotoEvidence.
        val journal = engine?.journal?.takeIf { owner == studentId }
            ?: AttemptJournal(studentId, EncryptedAttemptStore(app, studentId)) { pendingPhotoEvidence(studentId, it) }
        val exam = journal.examId()
        val grant = journal.grant()
        // A pending transfer key counts only when there is no grant.
        val transfer = journal.pendingTransferKey().takeIf { grant == null }
        // Key order is the grant's attempt id, then a pending transfer key, then a pending start
        // key. The server query below follows the same order.
        val key = grant?.attemptId ?: transfer ?: journal.pendingStartKey()
        // There is nothing to check without an exam or a key, or once a receipt exists; each of
        // these cases returns an empty notice.
        if (exam == null || key == null || journal.receipt() != null) return@io RecoveryNotice()
        val resolution = if (grant != null) api.resolution(key).first
            else if (transfer != null) api.transferResolution(exam, key) else api.startResolution(exam, key)
        if (resolution == "active") return@io RecoveryNotice()
        // A missing attempt is archived only when the caller passes back the exact key from the
        // earlier notice. A notice carrying key K followed by a call with confirmMissingKey = K
        // archives it.
        if (resolution == "missing" && confirmMissingKey != key) {
            return@io RecoveryNotice("Server tidak menemukan ujian sebelumnya. Periksa kunci simpanan bersama pengawas.", key)
        }
        // The server's resolution becomes the archive reason, with a confirmed missing one
        // recorded as missing_confirmed. Only "completed" fetches a receipt to store with the
        // archive.
        val reason = if (resolution == "missing") "missing_confirmed" else resolution
        if (transfer != null) journal.archivePendingTransfer(key, reason)
        else if (grant == null) journal.archivePendingStart(key, reason)
        else journal.archiveUnavailable(grant, reason, if (reason == "completed") ExamEngine.receiptJson(api.receipt(key)) else null)
        RecoveryNotice("Ujian sebelumnya sudah berakhir di server. Jawaban yang belum terkirim tetap disimpan di HP untuk pemeriksaan.", recovered = true)
    }

    /**
     * The lock is taken before switching to IO, so a waiting caller suspends without holding an IO
     * thread.
     */
    private suspend fun <T> io(work: suspend () -> T): T = lock.withLock { withContext(Dispatchers.IO) { work() } }

    /**
     * The return value is read after the update, so it can already include a change from another
     * writer.
     */
    private fun change(edit: (ExamRoomState) -> ExamRoomState): ExamRoomState {
        mutable.update { if (it.active) edit(it) else it }
        return mutable.value
    }

    private fun reload(transferCode: String?, recover: Boolean) {
        // Without an engine there is nothing to reload, so the room closes.
        val e = engine ?: return close()
        enter(mutable.value.copy(busy = true)) { reloadResult(transferCode, e, this, recover) }
    }

    // Open, reload, recover and transfer share this: the work runs, then the loop keeps the room.
    private fun enter(next: ExamRoomState, work: suspend () -> Pair<AttemptStatus, List<NativeQuestion>>) {
        // The previous session, including its work and its loop, is cancelled before the new one
        // starts, so only one loop runs at a time.
        session?.cancel()
        generation++
        mutable.value = next
        session = viewModelScope.launch {
            try {
                // The work holds the io lock for its whole run.
                val (status, questions) = io(work)
                opened(status, questions)
            } catch (error: CancellationException) { throw error } catch (error: Exception) { fail(error, true) }
            // The loop also runs after a failure, with the room blocked by fail(…, true); until a
            // status exists it only counts down the timers.
            loop()
        }
    }

    /** The disturbance budget belongs to one attempt and writer epoch. */
    private fun budgetKey(grant: ContentGrant?) = grant?.let { "${it.attemptId}:${it.epoch}" }

    private suspend fun opened(status: AttemptStatus, questions: List<NativeQuestion>) {
        // The work is expected to have set engine. If it is null, this throws into enter's catch,
        // which blocks the room.
        val e = requireNotNull(engine)
        val grant = e.journal.grant()
        // A new attempt or writer epoch starts a new budget; otherwise the journal's use carries on.
        val key = budgetKey(grant)
        if (key != graceGrant) { graceGrant = key; grace.reset() }
        // restore runs after any reset, so the use the journal recorded for this budget carries
        // into the counter.
        grace.restore(e.journal.interruptionUsed())
        // The outbox is tied to the grant's attempt and the journal's photo epoch; without a grant
        // it is null.
        photoOutbox = grant?.let { PhotoOutbox(EncryptedAttemptStore(app, requireNotNull(owner), it.attemptId, photoEpoch = e.journal.photoEpoch())) }
        // Pending local answers are laid over the canonical ones and win on the same question id.
        val drafts = e.canonical + openPending(e)
        change { it.copy(questions = questions, drafts = drafts, index = it.index.coerceIn(0, maxOf(0, questions.lastIndex))) }
        // show comes before protect because protect returns early until a status is set.
        show(status, true)
        protect()
        loadImages()
        loadAnswerPhotos()
    }

    /**
     * Journal-derived fields after a success, which also clears an error that did not block. A
     * fresh open blocks only for what the server or the journal says; a later call never lifts a
     * block.
     */
    private fun show(status: AttemptStatus?, fresh: Boolean) {
        val e = engine ?: return
        val j = e.journal
        change { s ->
            val current = status ?: s.status
            val receipt = j.receipt()
            // The room stops when the journal holds a guard, or when the status is locked, expired
            // or anything other than in_progress.
            val stop = j.hasGuard() || current != null && (current.locked || current.expired || current.status != "in_progress")
            // A receipt always unblocks. With fresh = false, s.blocked = true and no stop, blocked
            // stays true.
            val blocked = receipt == null && (stop || !fresh && s.blocked)
            s.copy(
                busy = false, sendingFinal = false, status = current, receipt = receipt,
                pending = j.pendingCount(), archivedAnswers = j.archivedAnswerCount(),
                localGuardPending = j.guardRequest() != null,
                photoPending = try { photoOutbox?.pending() != null } catch (_: Exception) { true },
                blocked = blocked, verified = true, remaining = remaining(current),
                canRecover = receipt == null && current != null && e.canRecover(current),
            ).let {
                // While a non-fresh call keeps the room blocked, the error fields stay so the
                // reason stays on screen.
                if (blocked && !fresh) it
                else it.copy(errorCode = null, errorReference = null, errorHttpStatus = null, message = null, retryIn = 0)
            }
        }
    }

    private suspend fun fail(error: Exception, block: Boolean) {
        val code = examFailureCode(error)
        val failure = error as? ApiFailure
        val j = engine?.journal
        // The failure is reported only when its code differs from the one on screen, so an error
        // that repeats each tick is reported once per change.
        if (j != null && code != mutable.value.errorCode) {
            withContext(Dispatchers.IO) { try { reportFailure(j, code, error) } catch (_: Exception) {} }
        }
        // Retryable codes leave the room open, and any other code blocks it. With block = false
        // and no guard, RATE_LIMITED does not block, but an unknown code does.
        val retryable = code.startsWith("COMMAND_") || code in setOf("STATE_UNAVAILABLE", "CONTENT_UNAVAILABLE", "RATE_LIMITED")
        change { s ->
            s.copy(
                busy = false, sendingFinal = false, verified = false,
                errorCode = code, errorReference = failure?.reference, errorHttpStatus = failure?.httpStatus,
                retryIn = failure?.retryAfterSeconds ?: 0,
                // Before any status the room never opened: the message goes back to the login screen.
                message = if (s.status == null) "Ujian belum dapat dibuka (kode $code). Periksa kembali atau hubungi pengawas." else s.message,
                localGuardPending = j?.guardRequest() != null,
                blocked = s.receipt == null && (s.blocked || block || !retryable || j?.hasGuard() == true),
            )
        }
    }

    private fun remaining(status: AttemptStatus?): Long {
        status ?: return 0L
        // Server time is extrapolated from the last sample with the monotonic clock: a sample at
        // time T taken 30 s ago gives T + 30 s. A past deadline gives 0, never a negative value.
        val now = api.serverTime.plusMillis(SystemClock.elapsedRealtime() - api.sampledAtElapsed)
        return Duration.between(now, status.deadline).seconds.coerceAtLeast(0L)
    }

    private suspend fun loop() {
        var tick = 0
        while (mutable.value.active && mutable.value.receipt == null) {
            delay(1_000L)
            // tick counts this loop's seconds; every 15th tick also polls status and health.
            tick++
            val now = SystemClock.elapsedRealtime()
            // Timers count down once per tick and never go below 0.
            val s = change {
                it.copy(
                    remaining = remaining(it.status), securityUsed = grace.used(now),
                    retryIn = (it.retryIn - 1).coerceAtLeast(0), photoRetryIn = (it.photoRetryIn - 1).coerceAtLeast(0),
                )
            }
            val e = engine ?: continue
            // Until a status exists, only the timers run.
            if (s.status == null) continue
            try {
                grace.check(now)?.let { guard(e, it) }
                // While the environment is unsafe, the used budget is written to the journal every
                // second.
                if (s.environmentUnsafe) io { e.journal.interruptionUsed(grace.used(now)) }
                // Answers sync one step per tick, and only when no retry delay is left,
                // shouldSyncAnswers agrees and the photo outbox does not hold text back. Having no
                // outbox counts as allowed.
                if (s.retryIn == 0 && shouldSyncAnswers(s, s.remaining) &&
                    photoOutbox?.canSyncText(e.journal.revision()) != false
                ) {
                    io { syncOne(this) }
                    show(null, false)
                }
                if (tick % 15 == 0) {
                    show(io { pollStatus(this) }, false)
                    io { pollHealth(this) }
                }
            } catch (error: CancellationException) { throw error } catch (error: Exception) { fail(error, false) }
        }
    }

    private fun protect() {
        val s = mutable.value
        // Nothing is charged while inactive, after a receipt or before the room has a status.
        if (!s.active || s.receipt != null || s.status == null) return
        val now = SystemClock.elapsedRealtime()
        val unsafe = away || windowUnsafe || !pinned
        // check() first: a cause change inside unsafe() would close the interval and drop an overrun.
        val over = grace.check(now)
        // Causes are ranked: being away outranks a window report, which outranks lost pinning.
        // Only returned, when all are clear, can yield a guard reason here; the unsafe branches
        // yield null.
        val back = when {
            away -> { grace.unsafe(now, if (multiWindow) "multi_window" else "background"); null }
            windowUnsafe -> { grace.unsafe(now, windowReason); null }
            !pinned -> { grace.unsafe(now, "interrupted"); null }
            else -> grace.returned(now)
        }
        val used = grace.used(now)
        val budget = graceGrant
        change {
            it.copy(
                shielded = grace.awaitingContinue, environmentUnsafe = unsafe,
                protectionRevision = grace.revision, securityUsed = used,
            )
        }
        val e = engine ?: return
        val grant = e.journal.grant() ?: return
        // observeProtection gets safe = !unsafe and the time of this report, not the time the
        // coroutine runs.
        viewModelScope.launch {
            try {
                (over ?: back)?.let { guard(e, it) }
                withContext(Dispatchers.IO) {
                    observeProtection(e, grant, !unsafe, now)
                    // The count is the budget of the grant the room opened; a newer grant keeps its own.
                    if (budgetKey(e.journal.grant()) == budget) e.journal.interruptionUsed(used)
                }
            } catch (error: CancellationException) { throw error } catch (error: Exception) { fail(error, false) }
        }
    }

    // Past the budget the journal holds a guard, and the status read sends it before reading.
    private suspend fun guard(e: ExamEngine, reason: String) {
        // The guard and the status read share one io block, so no other locked work runs between
        // recording the guard and sending it.
        val status = io {
            e.journal.guard(reason)
            pollStatus(this)
        }
        show(status, false)
    }

    private fun sendPhoto(stage: suspend (ExamEngine) -> Unit) {
        val e = engine ?: return
        // photoMessage is cleared so a new try does not show the last failure.
        change { it.copy(busy = true, photoMessage = null) }
        viewModelScope.launch {
            try {
                io {
                    stage(e)
                    upload(e)
                }
                show(null, false)
            } catch (error: CancellationException) { throw error } catch (error: Exception) {
                // Photo failures skip fail(), so the room is not blocked and the main error fields
                // stay; the failure shows only in the photo fields.
                val code = examFailureCode(error)
                withContext(Dispatchers.IO) { try { reportFailure(e.journal, code, error) } catch (_: Exception) {} }
                change {
                    it.copy(
                        busy = false, photoPending = try { photoOutbox?.pending() != null } catch (_: Exception) { true },
                        photoMessage = "Foto belum diterima server. Referensi: $code",
                        photoRetryIn = (error as? ApiFailure)?.retryAfterSeconds ?: 0,
                    )
                }
            }
            // Runs after both success and failure, refreshing the photo list and bumping
            // photoGeneration.
            loadAnswerPhotos()
        }
    }

    // Sends the outbox's one change; a refused change is kept as evidence and cleared.
    private fun upload(e: ExamEngine) {
        val outbox = photoOutbox ?: return
        val grant = e.journal.grant() ?: return
        val pending = outbox.pending() ?: return
        // A pending change in any other phase is dropped without being sent.
        if (pending.optString("phase") !in setOf("staged", "sending")) return outbox.clear()
        val sending = outbox.prepare(grant, e.journal.revision())
        try {
            val result = commands.send(
                "attempts/${grant.attemptId}/photos",
                sending.getString("epoch"),
                sending.getString("key"),
                sending.getString("body"),
            )
            // The journal records the base revision the photo change was built on and the revision
            // the server returned.
            e.journal.acknowledgePhoto(JSONObject(sending.getString("body")).getLong("base_revision"), result.getLong("revision"))
        } catch (failure: ApiFailure) {
            // For these codes the change is marked rejected and cleared. Any other failure leaves
            // it in the outbox for retryPhoto, and in both cases the failure is rethrown to
            // sendPhoto.
            if (failure.code in setOf("INVALID_PHOTO", "PHOTO_NOT_ALLOWED", "PHOTO_TOO_LARGE", "PHOTO_LIMIT", "PHOTO_REPLACEMENT_LIMIT", "NOT_FOUND")) {
                outbox.resolved(rejected = true)
                outbox.clear()
            }
            throw failure
        }
        outbox.resolved()
        outbox.clear()
    }

    private fun loadAnswerPhotos() {
        val grant = engine?.journal?.grant() ?: return
        val current = generation
        // The increment comes before the fetch, so image loads started for the previous list are
        // outdated at once.
        val photoCurrent = ++photoGeneration
        viewModelScope.launch { loadAnswerPhotos(current, this@ExamRoomModel, photoCurrent, grant) }
    }
}
