package sch.smkwaskita.cbt

import android.app.Application
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sch.smkwaskita.cbt.auth.AuthCoordinator
import sch.smkwaskita.stubs.CredentialManagerStandIn
import sch.smkwaskita.stubs.CredentialManagerStandIn.Answer
import sch.smkwaskita.await

/**
 * Google and passkey sign-in (J4, J5) from the login form's buttons through Credential Manager, answered by
 * the account chooser's stand-in (stubs/robolectric), and the stub portal (stubs/server.py).
 */
@RunWith(RobolectricTestRunner::class)
class CredentialSignInTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    @get:Rule val compose = createComposeRule()

    @Test
    fun googleAccountSignsInToTheStudentsHome() = signInFromButton("Pilih akun")

    @Test
    fun passkeySignsInToTheStudentsHome() = signInFromButton("Sandi / passkey")

    @Test
    fun failedChoiceLeavesTheUserSignedOut() {
        val model = started()
        for ((answer, message) in listOf(
            Answer.CANCEL to "Proses masuk dibatalkan.",
            Answer.NO_CREDENTIAL to "Google/Passkey belum tersedia. Masuk dengan kata sandi dan periksa Keamanan Akun di Siswa Waskita.",
            // A token the portal did not issue (another nonce) is refused at auth/google/verify.
            Answer.WRONG_NONCE to "Login belum berhasil. Pastikan Google atau Passkey sudah terhubung di Siswa Waskita, lalu coba kembali atau gunakan kata sandi.",
        )) {
            CredentialManagerStandIn.next = answer
            model.loginCredential(app, google = true)
            await { !model.state.value.busy }
            assertEquals(message, model.state.value.status)
            assertFalse(model.state.value.connected)
            assertFalse(AuthCoordinator.get(app).hasSavedSession())
        }
    }

    /** The login form as the login screen shows it, joined to the model as MainActivity joins them. */
    private fun signInFromButton(button: String) {
        val model = started()
        compose.setContent {
            val state by model.state.collectAsState()
            val context = LocalContext.current
            WaskitaTheme { NativeLoginForm(state, true, model::loginNative) { google -> model.loginCredential(context, google) } }
        }
        compose.onNodeWithText(button).performClick()
        await { model.state.value.let { it.student != null && !it.busy } }
        val state = model.state.value
        assertEquals("Rina Kartika Sari", state.student!!.name)
        assertEquals(20, state.exams.size)
        assertTrue(AuthCoordinator.get(app).hasSavedSession())
    }

    private fun started() = LoginViewModel(app).also { model -> await { !model.state.value.busy } }

    /** Runs the main looper until [done] (compose's waitUntil does not run it here). */
}
