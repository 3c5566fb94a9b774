package sch.smkwaskita.cbt

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sch.smkwaskita.cbt.auth.AuthCoordinator

/** The start (J1, J7): MainActivity as Robolectric launches it, against the stub server. */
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

    // A restarted process has no coordinators yet: the session must come from the encrypted storage.
    private fun forgetCoordinators() = AuthCoordinator::class.java.getDeclaredField("instances")
        .apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }

    private fun shown(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
}
