/*
 * Drives ExamRoomModel end to end, from opening an attempt through editing, submitting, moving to
 * another device, time away and recovery. Each test signs in through the shared AuthCoordinator
 * before it starts. Most tests then open a new attempt through the open helper and poll the room's
 * state flow until a condition holds. All waiting goes through await, which idles the Robolectric
 * main looper so that work resuming on Main can finish. Stub calls read the server's record of an
 * attempt, or force changes on it such as pause, unlock, resolve and transfer codes.
 */
package sch.smkwaskita.cbt

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sch.smkwaskita.cbt.auth.AuthCoordinator
import sch.smkwaskita.freshAttempts
import sch.smkwaskita.stub

/**
 * The exam room (J12-J22) through ExamRoomModel with the real engine, journal and APIs against the
 * stub server (stubs/server.py). Each test first deletes the student's earlier attempts at its exam
 * on the stub, whose state outlives the test.
 */
@RunWith(RobolectricTestRunner::class)
class ExamRoomTest {
    /**
     * The application context that every ExamRoomModel and AuthCoordinator in these tests is built
     * from.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Set in signIn before each test. student is the profile that every room here is opened for.
     */
    private lateinit var auth: AuthCoordinator
    private lateinit var student: Student

    /**
     * Runs before every test. It signs in again, then loads the profile with the same coordinator,
     * so later StudentApi and room calls carry that session.
     */
    @Before
    fun signIn() {
        auth = AuthCoordinator.get(app)
        auth.loginNative("siswa@school.example", "Waskita#2025")
        student = StudentApi(auth).me()
    }

    @Test
    fun examOpensWithItsTokenAndShowsItsQuestions() {
        // Exam 3101 is opened with the supervisor token, and its attempt must start in_progress
        // with 8 questions.
        val (room, state) = open("3101", "ABC123")
        assertEquals(8, state.questions.size)
        assertEquals("in_progress", state.status!!.status)
        // remaining is counted in seconds. A 90-minute limit is 5400, so any value from 1 to 5400
        // passes.
        assertTrue(state.remaining in 1..90L * 60)
        // The attached chart is fetched, checked against its hash and decoded.
        await { room.state.value.images["51002"] as? QuestionImage.Ready }
    }

    @Test
    fun editedAnswerReachesTheServerWithTheNextRevision() {
        // Exam 3102 opens without a token.
        val (room, state) = open("3102")
        val question = state.questions.first()
        // doubtful is part of the draft, so the equality check at the end also proves that the
        // flag survived the round trip.
        val draft = AnswerDraft(setOf(question.options.first().id), doubtful = true)
        room.edit(question.id, draft)
        // Both counters must reach zero before the retry, so that the reopened state reflects what
        // the server accepted.
        await { room.state.value.takeIf { it.pending == 0 && it.localWrites == 0 } }
        // Opening again reconciles with the server's answers.
        room.retry()
        val reopened = await { room.state.value.takeIf { !it.busy } }
        assertEquals(draft, reopened.drafts[question.id])
        // One accepted edit moves the revision by exactly one; for example, revision 4 at open
        // becomes 5.
        assertEquals(state.status!!.revision + 1, reopened.status!!.revision)
    }

    @Test
    fun submittingSendsTheLastAnswersAndGivesTheReceipt() {
        val (room, state) = open("3102")
        val question = state.questions.first()
        room.edit(question.id, AnswerDraft(setOf(question.options.first().id)))
        // Only localWrites is awaited here, so submit itself must carry any answer the server has
        // not yet taken.
        await { room.state.value.takeIf { it.localWrites == 0 } }
        room.submit()
        // receipt holds JSON text. One edited question gives answered_total 1, while
        // question_total matches the number of questions opened.
        val receipt = JSONObject(await { room.state.value.receipt })
        assertEquals(1, receipt.getInt("answered_total"))
        assertEquals(state.questions.size, receipt.getInt("question_total"))
        // The stub's own record confirms the submission on the server side, not just in the room's
        // state.
        assertEquals("submitted", attempt(state.status!!.id).getString("status"))
    }

    @Test
    fun wrongTokenSendsTheRoomBackToTheDetail() {
        // Cleared by hand because this test builds the room itself rather than using open, which
        // would wait for questions that never arrive.
        freshAttempts("3101")
        val room = ExamRoomModel(app)
        val exam = StudentApi(auth).detail("3101")
        // A token other than the one the stub accepts.
        room.open(student, exam, "SALAH1")
        assertEquals("EXAM_TOKEN_INVALID", await { room.state.value.errorCode })
        room.returnToDetailOnInvalidToken()
        // Once returnToDetailOnInvalidToken has run, the room is no longer active.
        assertFalse(room.state.value.active)
        // The refused start was dropped, so the supervisor's token still opens the exam.
        room.open(student, exam, "ABC123")
        await { room.state.value.questions.takeIf { it.isNotEmpty() } }
    }

    @Test
    fun transferToAnotherDeviceBlocksTheOldOne() {
        val (old, state) = open("3102")
        // The transfer code is requested from the stub for the running attempt before the old
        // device saves anything.
        val code = stub("attempts/${state.status!!.id}/transfer-code", JSONObject()).getString("code")
        val question = state.questions.first()
        val draft = AnswerDraft(setOf(question.options.first().id))
        old.edit(question.id, draft)
        // The old device's answer must reach the server first, because the new device is later
        // checked to receive it.
        await { old.state.value.takeIf { it.pending == 0 && it.localWrites == 0 } }
        // The new device: a journal of its own, so another client id.
        val device = ExamRoomModel(app).apply {
            owner = student.id
            engine = ExamEngine(AttemptJournal(student.id, memory()), AttemptCommandApi(auth), api, AttemptContentApi(auth), ExamProcess.id)
        }
        device.open(student, StudentApi(auth).detail("3102"), null)
        // Opening an attempt that another client is writing leaves this room blocked.
        await { device.state.value.takeIf { it.blocked } }
        // A wrong code is settled by the saved-work check once its key is confirmed missing.
        device.transfer("HJKL-MNP2")
        // The wrong code passes the normalization rules checked in ExamRulesTest (no I, O, 0 or
        // 1), so the refusal is not a local format check.
        assertEquals("INVALID_TRANSFER", await { device.state.value.takeIf { !it.busy }?.errorCode })
        device.close()
        // recoverStartup runs twice. The first call, with null, yields missingKey, and the second
        // passes that key back, which must report recovered.
        val missing = runBlocking { device.recoverStartup(student.id, null) }.missingKey
        assertTrue(runBlocking { device.recoverStartup(student.id, missing) }.recovered)
        device.open(student, StudentApi(auth).detail("3102"), null)
        // Even after that check, reopening still reports WRITER_RECOVERY_REQUIRED; only the real
        // transfer code clears it.
        assertEquals("WRITER_RECOVERY_REQUIRED", await { device.state.value.takeIf { !it.busy }?.errorCode })
        device.transfer(code)
        val moved = await { device.state.value.takeIf { !it.busy && !it.blocked } }
        // Epoch 2 shows that writing moved to a new epoch after the first.
        assertEquals(2L, moved.status!!.epoch)
        assertEquals(draft, moved.drafts[question.id])
        old.edit(question.id, draft)
        // Once the epoch has moved, the old room's next edit is refused with WRITER_CONFLICT.
        assertEquals("WRITER_CONFLICT", await { old.state.value.takeIf { it.blocked }?.errorCode })
    }

    @Test
    fun sixtySecondsAwayInTotalLockTheAttempt() {
        val (room, state) = open("3102")
        // Time away adds up across absences. 30 s alone stays within the budget, but 30 s plus 31
        // s makes 61 s, which is over 60.
        room.foreground(false)
        idle(Duration.ofSeconds(30))
        room.foreground(true)
        // Coming back covers the questions until the student continues; the time away is kept.
        assertTrue(room.state.value.shielded)
        assertFalse(room.state.value.blocked)
        room.foreground(false)
        idle(Duration.ofSeconds(31))
        room.foreground(true)
        // The lock is checked both in the room's status and in the stub's record.
        await { room.state.value.takeIf { it.blocked && it.status?.locked == true } }
        assertTrue(attempt(state.status!!.id).getBoolean("locked"))
    }

    @Test
    fun supervisorUnlockLetsTheLockedRoomRecover() {
        val (room, state) = open("3101", "ABC123")
        room.foreground(false)
        // 61 s in one absence goes past the 60 s budget in a single step.
        idle(Duration.ofSeconds(61))
        room.foreground(true)
        await { room.state.value.takeIf { it.status?.locked == true } }
        // The unlock happens only on the stub. The room must notice it by itself, since the test
        // calls nothing on it until canRecover is set.
        stub("attempts/${state.status!!.id}/unlock", JSONObject())
        await { room.state.value.takeIf { it.canRecover } }
        room.recover()
        // MainActivity's exam-mode poll reports pinning every 250 ms meanwhile.
        val recovered = await { room.pinning(true); room.state.value.takeIf { !it.busy && !it.blocked } }
        assertEquals(2L, recovered.status!!.epoch)
        assertFalse(recovered.shielded)
        // Recovery keeps the same question list.
        assertEquals(state.questions, recovered.questions)
        // The new epoch's budget starts at 0.
        room.foreground(false)
        idle(Duration.ofSeconds(3))
        room.foreground(true)
        // 3 s away in the new epoch reads as 3000 ms used, not 61000 plus 3000.
        assertEquals(3_000L, room.state.value.securityUsed)
    }

    @Test
    fun unsentAnswersStayProtectedForTheirStudentUntilTheServerEndsTheAttempt() {
        val (room, state) = open("3102")
        val id = state.status!!.id
        // Pausing the attempt on the stub makes the next command fail with
        // COMMAND_SERVER_UNAVAILABLE, so the edit stays pending at 1.
        stub("attempts/$id/pause", JSONObject())
        val question = state.questions.first()
        val draft = AnswerDraft(setOf(question.options.first().id))
        room.edit(question.id, draft)
        await { room.state.value.takeIf { it.errorCode == "COMMAND_SERVER_UNAVAILABLE" && it.pending == 1 } }
        room.close()
        runBlocking {
            // While the unsent answer is held, updateRecovery still allows this student and exam.
            assertTrue(room.updateRecovery().allows(student.id, "3102"))
            // Startup recovery is refused while the server still keeps the attempt open.
            assertFalse(room.recoverStartup(student.id, null).recovered)
            stub("attempts/$id/resolve?state=closed", JSONObject())
            // Once the stub resolves the attempt as closed, the same call reports recovered, and
            // work is no longer protected.
            assertTrue(room.recoverStartup(student.id, null).recovered)
            assertFalse(room.updateRecovery().protectsWork)
            // The local evidence keeps the unsent answer for its owner only; any other student id
            // gets an empty list.
            assertEquals(mapOf(question.id to draft), room.localEvidence(student.id).single().answers)
            assertTrue(room.localEvidence("240102").isEmpty())
        }
    }

    /** Opens the exam afresh on the stub and waits for its questions. */
    private fun open(exam: String, token: String? = null): Pair<ExamRoomModel, ExamRoomState> {
        // Deletes earlier attempts, so each call starts a new attempt and its revision count.
        freshAttempts(exam)
        val room = ExamRoomModel(app)
        room.open(student, StudentApi(auth).detail(exam), token)
        // Returns only once the questions are loaded and the room is idle, so callers read a
        // settled state.
        return room to await { room.state.value.takeIf { it.questions.isNotEmpty() && !it.busy } }
    }

    /**
     * Finds the attempt by id in the stub's full list. first throws NoSuchElementException if the
     * id is absent.
     */
    private fun attempt(id: String): JSONObject = stub("attempts").getJSONArray("attempts").let { all ->
        (0 until all.length()).map(all::getJSONObject).first { it.getString("id") == id }
    }

    /**
     * An in-memory JournalStore. read returns null until the first write, and each write replaces
     * the whole value.
     */
    private fun memory() = object : JournalStore {
        private var value: String? = null
        override fun read() = value
        override fun write(value: String) { this.value = value }
    }

    /** The main looper's clock (SystemClock) moves on; the room's loop ticks meanwhile. */
    private fun idle(time: Duration) = shadowOf(Looper.getMainLooper()).idleFor(time)

    /** Runs the main looper, its clock going about ten times faster, until the value appears. */
    private fun <T : Any> await(value: () -> T?): T {
        // 3000 rounds of 250 ms allow up to 750 s of looper time and at least 60 s of real sleep.
        // The value is checked after every idle, so the first non-null result returns at once.
        repeat(3000) {
            idle(Duration.ofMillis(250))
            value()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }
}
