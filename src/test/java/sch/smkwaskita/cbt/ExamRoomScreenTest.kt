/*
 * Drives the real ExamRoom composable over a real ExamRoomModel on Robolectric, against the server
 * reached through stub(). Before each test, openExam signs in, clears the server's earlier
 * attempts at exam 3101, opens the room with its token, sets the content and waits until questions
 * load and the model is idle. Each test clicks nodes by text or content description, then waits
 * with the file's own await. That await advances the main looper's clock until a model value or
 * screen node appears. Assertions read the model's state or check that a node exists.
 */
package sch.smkwaskita.cbt

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sch.smkwaskita.cbt.auth.AuthCoordinator
import sch.smkwaskita.freshAttempts
import sch.smkwaskita.stub
import sch.smkwaskita.stubs.CameraStandIn

/**
 * The exam room's screen (J13-J15, J19-J21): the real ExamRoom on the real ExamRoomModel, exam 3101
 * opened with its token on the stub server (stubs/server.py). The camera is the stand-in
 * (stubs/robolectric), which sees the picture the test gives it.
 */
@RunWith(RobolectricTestRunner::class)
class ExamRoomScreenTest {
    /**
     * The application context serves both sign-in and the camera permission grant.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A ComponentActivity host lets tests press back and check which activity was started next.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * Set in openExam before each test, since every test reads it.
     */
    private lateinit var room: ExamRoomModel

    @Before
    fun openExam() {
        // These calls run in order on the test thread, each one's result feeding the next.
        val auth = AuthCoordinator.get(app)
        auth.loginNative("siswa@school.example", "Waskita#2025")
        val student = StudentApi(auth).me()
        // The server keeps attempts between tests, so earlier ones for 3101 are deleted before the
        // room opens.
        freshAttempts("3101")
        room = ExamRoomModel(app)
        // "ABC123" is the exam token passed to open.
        room.open(student, StudentApi(auth).detail("3101"), "ABC123")
        compose.setContent {
            val state by room.state.collectAsState()
            // The callbacks are passed by position, so their order has to match ExamRoom's
            // parameters.
            ExamRoom(
                state, room::edit, room::navigate, room::submit, room::retry, room::loadImages, room::close,
                room::recover, room::transfer, room::photo, room::retryPhoto, room::archivedAnswers, room::continueExam,
            )
        }
        // takeIf yields null until questions exist and busy is false, which keeps await looping.
        await { room.state.value.takeIf { it.questions.isNotEmpty() && !it.busy } }
    }

    @Test
    fun chosenOptionAndDoubtfulFlagShowInTheNavigator() {
        // Picking "A" on question 51001 stores choice 510011, as the last assertion checks.
        compose.onNodeWithText("A").performScrollTo().performClick()
        // The description gives the number, the fill state and whether the question is open.
        compose.onNodeWithContentDescription("Soal 1, Terisi, sedang dibuka").assertExists()
        compose.onNodeWithText("Tandai ragu-ragu").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Soal 1, Ragu-ragu, sedang dibuka").assertExists()
        // The drafts are read only after both counters drain to zero.
        await { room.state.value.takeIf { it.pending == 0 && it.localWrites == 0 } }
        // The doubtful flag is kept next to the selected choice.
        assertEquals(AnswerDraft(setOf("510011"), doubtful = true), room.state.value.drafts["51001"])
    }

    @Test
    fun essayIsTypedWithTheExamKeyboard() {
        essay()
        compose.onNodeWithText("Tampilkan keyboard").performScrollTo().performClick()
        // This types "hai x", which is 5 code points.
        for (key in listOf("h", "a", "i", "Spasi", "x")) compose.onNodeWithContentDescription(key).performClick()
        // One tap deletes one character, leaving "hai " with its trailing space.
        compose.onNodeWithContentDescription("Hapus karakter; tahan untuk menghapus cepat").performClick()
        // The counter then shows 4 of the 10,000-code-point limit.
        compose.onNodeWithText("4 / 10.000").assertExists()
        await { room.state.value.takeIf { it.pending == 0 && it.localWrites == 0 } }
        assertEquals("hai ", room.state.value.drafts["51007"]?.text)
    }

    @Test
    fun answerPhotoIsTakenUploadedAndDeleted() {
        essay()
        // The photo list must be loaded before the camera is used.
        await { room.state.value.takeIf { it.photosLoaded } }
        // The student allowed the camera before entry; the camera stand-in sees this picture.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The camera hands over this blank 320 by 240 bitmap.
        CameraStandIn.next = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
        compose.onNodeWithText("Ambil foto kamera").performScrollTo().performClick()
        // Two more taps follow: take the picture, then accept it.
        compose.onNodeWithText("Ambil foto").performClick()
        compose.onNodeWithText("Gunakan foto ini").performClick()
        // singleOrNull gives a value only once exactly one photo exists and no photo work is
        // pending.
        await { room.state.value.answerPhotos.singleOrNull()?.takeIf { !room.state.value.photoPending } }
        // Taken inside the exam window: no other app was opened and nothing was counted.
        assertNull(shadowOf(compose.activity).nextStartedActivity)
        assertEquals(0L, room.state.value.securityUsed)
        // The heading counts photos against a limit of 3.
        until { compose.onNodeWithText("Foto jawaban (1/3)") }
        // The server's copy is fetched and shown under the question.
        until { compose.onNodeWithContentDescription("Foto jawaban tersimpan") }
        // Deletion asks for confirmation before it happens.
        compose.onNodeWithText("Hapus foto").performScrollTo().performClick()
        compose.onNodeWithText("Hapus lampiran").performClick()
        await { room.state.value.takeIf { it.answerPhotos.isEmpty() && !it.photoPending } }
        until { compose.onNodeWithText("Foto jawaban (0/3)") }
        // A list load cancelled with the screen leaves no error behind.
        runBlocking { launch { cancel(); loadAnswerPhotos(room.generation, room, room.photoGeneration, room.engine!!.journal.grant()!!) } }
        assertNull(room.state.value.photoMessage)
    }

    @Test
    fun submitThroughTheConfirmDialogShowsTheReceipt() {
        // One choice is made and written locally before submitting.
        compose.onNodeWithText("A").performScrollTo().performClick()
        await { room.state.value.takeIf { it.localWrites == 0 } }
        compose.onNodeWithText("Kumpulkan ujian").performScrollTo().performClick()
        // The second tap confirms in the dialog.
        compose.onNodeWithText("Kumpulkan").performClick()
        until { compose.onNodeWithText("Ujian berhasil dikumpulkan") }
        // The receipt counts the one answered question out of 8.
        compose.onNodeWithText("Jawaban tersimpan: 1 dari 8").assertExists()
    }

    @Test
    fun savedLocalAnswerIsReused() {
        // The attempt ID is needed for the server's control calls.
        val attempt = room.state.value.status!!.id
        // The server stops taking answers, so the choice stays on the phone when the supervisor
        // unlocks the attempt and the room recovers.
        stub("attempts/$attempt/pause", JSONObject())
        compose.onNodeWithText("A").performScrollTo().performClick()
        // pending stays at 1 because the paused server does not accept the answer.
        await { room.state.value.takeIf { it.pending == 1 && it.localWrites == 0 } }
        stub("attempts/$attempt/unlock", JSONObject())
        stub("attempts/$attempt/resume", JSONObject())
        // Unlocking and resuming are what make recovery possible.
        await { room.state.value.takeIf { it.canRecover } }
        compose.onNodeWithText("Pulihkan ujian").performScrollTo().performClick()
        // The same label appears twice: first the room's button, then the dialog's confirm.
        compose.onNodeWithText("Pulihkan ujian").performClick()
        // The unsent choice is now one archived answer.
        await { room.state.value.takeIf { it.archivedAnswers == 1 && !it.busy && !it.blocked } }
        compose.onNodeWithText("Periksa simpanan jawaban").performScrollTo().performClick()
        compose.onNodeWithText("Gunakan kembali untuk soal 1").performClick()
        compose.onNodeWithText("Benar, simpan").performClick()
        await { room.state.value.takeIf { it.pending == 0 && it.localWrites == 0 } }
        // Reuse restores the choice with doubtful left at false.
        assertEquals(AnswerDraft(setOf("510011")), room.state.value.drafts["51001"])
    }

    @Test
    fun leavingAsksFirstAndKeepsTheExamForLater() {
        // Back while the exam runs only explains; "Keluar" asks before closing the room.
        until { compose.onNodeWithText("Soal 1 dari 8") }
        // Back only explains, and "Mengerti" closes that notice.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("Mengerti").performClick()
        compose.onNodeWithText("Keluar").performClick()
        compose.onNodeWithText("Keluar & lanjutkan nanti").performClick()
        // "Keluar & lanjutkan nanti" makes the room inactive.
        assertFalse(room.state.value.active)
    }

    /** Opens the first essay question from the navigator. */
    private fun essay() {
        // Question 7 is empty at the start of each test, so its description reads "Belum diisi".
        compose.onNodeWithContentDescription("Soal 7, Belum diisi").performScrollTo().performClick()
        until { compose.onNodeWithText("Soal 7 dari 8") }
    }

    /** Waits until the node is on the screen. */
    private fun until(node: () -> SemanticsNodeInteraction) = await { runCatching { node().assertExists() }.getOrNull() }

    /** Runs the main looper, its clock going about ten times faster, until the value appears. */
    private fun <T : Any> await(value: () -> T?): T {
        // Up to 3000 rounds give at most 750 s of looper time and about 60 s of real sleep.
        repeat(3000) {
            // idleFor moves the clock forward and runs due tasks, so the model's delayed work
            // fires.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            // The first non-null value is returned.
            value()?.let { return it }
            Thread.sleep(20)
        }
        // Reached only after every round has returned null.
        throw AssertionError("timed out")
    }
}
