/*
 * Launches MainActivity under Robolectric and follows what a student sees from a cold start to the
 * first question. The empty compose rule attaches to the activity's own composition. Sessions and
 * attempts are prepared outside the UI beforehand, through AuthCoordinator, freshAttempts and a
 * separate ExamRoomModel. The two helpers wait in different ways: shown waits on the Compose
 * clock, while await idles the main looper for the room's work. The last test leaves unsent
 * answers behind on purpose, then checks that the saved-work check holds back a new exam until the
 * stub closes the old attempt.
 */
package sch.smkwaskita.cbt

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import sch.smkwaskita.cbt.auth.AuthCoordinator
import sch.smkwaskita.freshAttempts
import sch.smkwaskita.stub

/** The start (J1, J7), exam entry (J12, J23) and the saved-work check (J22): MainActivity as Robolectric launches it, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty rule: the content comes from the launched activity, not from setContent.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun aNewStartShowsTheLoginFormThenTheHomeList() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // The welcome holds at least three seconds and shows the verified step before the login form.
            val start = compose.mainClock.currentTime
            shown("Pembaruan melalui Google Play")
            // Waits until the welcome's title has left the screen.
            compose.waitUntil(30_000) { compose.onAllNodesWithText("SMKS OTOMOTIF WASKITA").fetchSemanticsNodes().isEmpty() }
            assertTrue(compose.mainClock.currentTime - start >= 3_000)
            shown("Masuk")
            compose.onNodeWithText("Username").performTextInput("siswa@school.example")
            compose.onNodeWithText("Password").performTextInput("Waskita#2025")
            compose.onNodeWithText("Masuk").performScrollTo().performClick()
            shown("Halo, Rina Kartika Sari")
            shown("Ulangan Harian Fisika")
        }
    }

    @Test
    fun aSavedSessionStartsOnTheHomeList() {
        AuthCoordinator.get(app).loginNative("siswa@school.example", "Waskita#2025")
        forgetCoordinators()
        ActivityScenario.launch(MainActivity::class.java).use {
            shown("Halo, Rina Kartika Sari")
            // The login form must be absent once the home greeting is up.
            compose.onNodeWithText("Masuk").assertDoesNotExist()
        }
    }

    @Test
    fun anExamStartsFromItsDetailInExamMode() {
        // The exam entry runs with the camera permission already granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        AuthCoordinator.get(app).loginNative("siswa@school.example", "Waskita#2025")
        freshAttempts("3102")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            shown("Halo, Rina Kartika Sari")
            // The detail is opened directly on the activity's model instead of by clicking through
            // the list.
            scenario.onActivity { it.model.detail("3102") }
            shown("Mulai ujian")
            // onNode fails unless exactly one toggleable node exists, and that control is checked
            // before starting.
            compose.onNode(isToggleable()).performScrollTo().performClick()
            compose.onNodeWithText("Mulai ujian").performClick()
            // Android's lock task (the exam mode) is on before the first question shows.
            shown("Mode perangkat sekolah")
            shown("Soal 1 dari 21")
        }
    }

    @Test
    fun unsentAnswersShowAtStartAndHoldBackNewExamsUntilTheServerEndsTheAttempt() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val auth = AuthCoordinator.get(app).apply { loginNative("siswa@school.example", "Waskita#2025") }
        freshAttempts("3101")
        freshAttempts("3102")
        // A room outside the activity creates the unsent answer. The paused attempt keeps the edit
        // pending with an error, and close leaves it behind for the next start.
        val room = ExamRoomModel(app)
        room.open(StudentApi(auth).me(), StudentApi(auth).detail("3102"), null)
        val question = await { room.state.value.takeIf { it.questions.isNotEmpty() && !it.busy } }.questions.first()
        val attempt = room.state.value.status!!.id
        stub("attempts/$attempt/pause", JSONObject())
        room.edit(question.id, AnswerDraft(setOf(question.options.first().id)))
        await { room.state.value.takeIf { it.pending == 1 && it.errorCode != null } }
        room.close()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            shown("Periksa ujian sebelumnya")
            scenario.onActivity { it.model.detail("3101") }
            shown("Mulai ujian")
            // Exam 3101 needs its token typed into the only text field.
            compose.onNode(hasSetTextAction()).performTextInput("ABC123")
            compose.onNode(isToggleable()).performScrollTo().performClick()
            compose.onNodeWithText("Mulai ujian").performClick()
            // Starting is held back, and the saved-work details are shown instead of the first
            // question.
            shown("Rincian simpanan")
            stub("attempts/$attempt/resolve?state=closed", JSONObject())
            // The attempt is closed on the stub first, so that the recheck can succeed.
            compose.onNodeWithText("Periksa ulang").performClick()
            shown("Simpanan lama diamankan")
            // One check clears the card, offers the saved answers and frees the next exam.
            shown("Lihat simpanan jawaban")
            compose.onNodeWithText("Periksa ujian sebelumnya").assertDoesNotExist()
            compose.onNodeWithText("Tutup").performClick()
            compose.onNodeWithText("Mulai ujian").performClick()
            // After the dialog is closed, the same start button now opens exam 3101 with its 8
            // questions.
            shown("Soal 1 dari 8")
        }
    }

    /** Runs the main looper until the value appears (the room resumes on Main after its I/O). */
    private fun <T : Any> await(value: () -> T?): T {
        // 1500 rounds of 100 ms allow up to 150 s of looper time, with a 20 ms real sleep between
        // checks.
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            value()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    // A restarted process has no coordinators yet: the session must come from the encrypted storage.
    private fun forgetCoordinators() = AuthCoordinator::class.java.getDeclaredField("instances")
        .apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }

    /**
     * Waits up to 30 s for the text and returns nothing.
     */
    private fun shown(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
}
