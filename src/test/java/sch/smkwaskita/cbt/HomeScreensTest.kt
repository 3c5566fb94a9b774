/*
 * Tests LoginViewModel through Compose UI tests on Robolectric. The show helper picks the login
 * form, the home list or the exam detail from the model's connected and selected state. The tests
 * click through these screens and wait on visible text. signedIn prepares a model that is already
 * logged in, so most tests skip the form. The stub server supplies a second page of exams and a
 * missing exam. One test builds StudentApi on an OkHttp interceptor to check the paging rule
 * without the stub.
 */
package sch.smkwaskita.cbt

import android.app.Application
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sch.smkwaskita.await

/** The login form, home list, exam detail and account sheet (J2, J8, J10, J11) against the stub server. */
@RunWith(RobolectricTestRunner::class)
class HomeScreensTest {
    /**
     * The rule owns the composition. Each test sets its content once, either through show or
     * directly.
     */
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun signingInOnTheFormShowsTheStudentsHome() {
        // Waits for the model's start-up check to finish before showing it, so the form is what
        // appears.
        val model = LoginViewModel(app).also { await { !it.state.value.busy } }
        show(model)
        compose.onNodeWithText("Username").performTextInput("siswa@school.example")
        compose.onNodeWithText("Password").performTextInput("Waskita#2025")
        // performScrollTo brings the button into view inside the scrolled Column before the click.
        compose.onNodeWithText("Masuk").performScrollTo().performClick()
        shown("Halo, Rina Kartika Sari")
        compose.onNodeWithText("Ulangan Harian Fisika").assertExists()
    }

    @Test
    fun theListShowsTheExamsAndLoadsTheNextPage() {
        show(signedIn())
        shown("Ulangan Harian Fisika")
        // The exam from the second page must be absent until more is asked for.
        compose.onNodeWithText("Ulangan Harian Projek IPAS").assertDoesNotExist()
        compose.onNodeWithText("Tampilkan jadwal lainnya").performScrollTo().performClick()
        shown("Ulangan Harian Projek IPAS")
        compose.onNodeWithText("Ulangan Harian Fisika").assertExists()
        // Once the last page is loaded, the load-more button goes away while the earlier exams
        // stay.
        compose.onNodeWithText("Tampilkan jadwal lainnya").assertDoesNotExist()
    }

    @Test
    fun anExamOpensItsDetailAndBackReturnsToTheList() {
        val model = signedIn()
        show(model)
        compose.onNodeWithText("Buka detail ujian").performScrollTo().performClick()
        shown("Detail ujian")
        // The expected title is read back from whichever exam the model selected.
        compose.onNodeWithText(model.state.value.selected!!.title).assertExists()
        // The background refresh reloads the open exam, not the list.
        model.refreshVisible()
        // After the refresh settles, the detail screen must still be showing.
        await { !model.state.value.busy }
        compose.onNodeWithText("Detail ujian").assertExists()
        compose.onNodeWithText("Magic Bar muncul atau pembebasan tugas berjenjang?").performScrollTo().performClick()
        // The help entry opens a dialog, which is dismissed with Mengerti before going back.
        shown("Kode layar ≠ token ujian")
        compose.onNodeWithText("Mengerti").performClick()
        compose.onNodeWithContentDescription("Kembali ke daftar ujian").performClick()
        shown("Ujian saya")
        compose.onNodeWithText("Detail ujian").assertDoesNotExist()
    }

    @Test
    fun anExamTheServerNoLongerHasShowsNotFound() {
        val model = signedIn()
        // 999999 is an id the stub does not have. The model turns the miss into this status text
        // instead of throwing.
        model.detail("999999")
        await { !model.state.value.busy }
        assertEquals("Ujian ini sudah tidak tersedia untuk akun Anda. Muat ulang daftar ujian.", model.state.value.status)
    }

    @Test
    fun aPageWhoseNextCursorIsNotItsLastExamIsRefused() {
        val exam = """{"id":"3101","title":"T","subject":"S","class_name":"C","assessment_type":"daily","status":"available",
            "duration_minutes":60,"native_enabled":true,"native_content_supported":true}"""
        // The interceptor answers every request without the network, returning a one-item page
        // with the given next_cursor and a JSON content type.
        fun page(next: String) = StudentApi({ "a".repeat(80) }, {}, OkHttpClient.Builder().addInterceptor { chain ->
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK").header("Content-Type", "application/json")
                .body("""{"meta":{"server_time":"2026-01-05T00:00:00Z"},"data":{"items":[$exam],"next_cursor":"$next"}}"""
                    .toResponseBody()).build()
        }.build()).exams()
        // A cursor equal to the page's last exam id is accepted and exposed as next. Any other
        // cursor, such as 3100, makes exams throw IllegalArgumentException.
        assertEquals("3101", page("3101").next)
        assertThrows(IllegalArgumentException::class.java) { page("3100") }
    }

    @Test
    fun theAccountSheetShowsTheProfile() {
        val student = signedIn().state.value.student
        var open = true
        // AccountSheet is shown on its own, and its close callback clears open, which removes the
        // sheet from the composition.
        compose.setContent { WaskitaTheme { if (open) AccountSheet(student, false, { open = false }, {}) } }
        shown("Rina Kartika Sari")
        for (text in listOf("XII RPL 1", "0061234567", "Perempuan", "Wonosari, 17 April 2008", "2025/2026")) {
            compose.onNodeWithText(text).assertExists()
        }
        compose.onNodeWithText("Tutup").performScrollTo().performClick()
        // Waits until the close button has actually run the callback.
        compose.waitUntil(10_000) { !open }
    }

    /** The pieces LoginScreen (MainActivity.2.kt) composes for the form, the home and the detail. */
    private fun show(model: LoginViewModel) = compose.setContent {
        val state by model.state.collectAsState()
        WaskitaTheme {
            if (state.connected && state.selected != null) {
                ExamDetailScreen(state, model::backToList, {}, { model.detail(state.selected!!.id) }, { _, _ -> })
            } else Column(Modifier.verticalScroll(rememberScrollState())) {
                if (state.connected) StudentHome(state, model::refresh, model::more, model::detail, model::backToList, {})
                else NativeLoginForm(state, true, model::loginNative)
            }
        }
    }

    private fun shown(text: String): SemanticsNodeInteraction {
        // Waits up to 20 s for any node with the text. The returned single-node interaction fails
        // when used if the text matches several nodes.
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNodeWithText(text)
    }

    /**
     * The login is sent only after the start-up check ends. The helper returns once the profile
     * has loaded and the model is idle again.
     */
    private fun signedIn() = LoginViewModel(app).also { model ->
        await { !model.state.value.busy }
        model.loginNative("siswa@school.example", "Waskita#2025")
        await { model.state.value.student != null && !model.state.value.busy }
    }
}
