package sch.smkwaskita.cbt

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sch.smkwaskita.cbt.auth.AuthCoordinator
import sch.smkwaskita.environment.SchoolEnvironment

/** The start (J1, J7) and exam entry (J12, J23): MainActivity as Robolectric launches it, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun aNewStartShowsTheLoginFormThenTheHomeList() {
        ActivityScenario.launch(MainActivity::class.java).use {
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
            compose.onNodeWithText("Masuk").assertDoesNotExist()
        }
    }

    @Test
    fun anExamStartsFromItsDetailInExamMode() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        AuthCoordinator.get(app).loginNative("siswa@school.example", "Waskita#2025")
        // The stub's state outlives a test: earlier attempts at exam 3102 are deleted first.
        val attempts = stub("attempts").getJSONArray("attempts")
        for (a in (0 until attempts.length()).map(attempts::getJSONObject).filter { it.getString("exam") == "3102" }) {
            stub("attempts/${a.getString("id")}/resolve?state=deleted", post = true)
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            shown("Halo, Rina Kartika Sari")
            scenario.onActivity { it.model.detail("3102") }
            shown("Mulai ujian")
            compose.onNode(isToggleable()).performScrollTo().performClick()
            compose.onNodeWithText("Mulai ujian").performClick()
            // Android's lock task (the exam mode) is on before the first question shows.
            shown("Mode perangkat sekolah")
            shown("Soal 1 dari 21")
        }
    }

    private fun stub(path: String, post: Boolean = false): JSONObject {
        val request = Request.Builder().url(SchoolEnvironment.SCHOOL.examOrigin + "/_stub/" + path)
            .apply { if (post) post("{}".toRequestBody()) }.build()
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    // A restarted process has no coordinators yet: the session must come from the encrypted storage.
    private fun forgetCoordinators() = AuthCoordinator::class.java.getDeclaredField("instances")
        .apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }

    private fun shown(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
}
