/*
 * Tests sign-in and session handling against the stub. This covers password login and its refusal,
 * the switch to the demo environment, restored and expired sessions, logout, revoked refresh
 * tokens, storage bound to its environment, password recovery and the strict token decoder. Models
 * are created with started, which waits out their start-up check. signIn drives loginNative until
 * a student is loaded. await treats both null and false as "not yet", so Boolean conditions can be
 * awaited too. storedSession reads the school environment's saved session as JSON.
 */
package sch.smkwaskita.cbt

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sch.smkwaskita.cbt.auth.AuthCoordinator
import sch.smkwaskita.cbt.auth.AuthFailure
import sch.smkwaskita.cbt.auth.EncryptedAuthStorage
import sch.smkwaskita.cbt.auth.HttpsTokenTransport
import sch.smkwaskita.environment.SchoolEnvironment
import sch.smkwaskita.stub

/** Sign-in, session and account jobs (J2, J3, J6, J7, J9) against the stub server (stubs/server.py). */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The exact refusal text the model shows for a wrong password.
     */
    private val wrongPassword = "Identitas atau kata sandi tidak sesuai, atau akun belum dapat digunakan untuk CBT siswa."

    @Test
    fun passwordSignInShowsTheStudentAndExams() {
        val model = started()
        model.loginNative("siswa@school.example", "salah-sandi")
        // The same model first shows the refusal and then signs in, so a failed attempt does not
        // block the next one.
        assertEquals(wrongPassword, await { model.state.value.status })
        val state = signIn(model)
        assertEquals("Rina Kartika Sari", state.student!!.name)
        assertEquals("2025/2026", state.student!!.year)
        assertEquals(20, state.exams.size)
        assertEquals("Penilaian Akhir Semester Matematika", state.exams.first().title)
        // The first title and exam 3104's duration check that list fields are mapped onto the
        // state.
        assertEquals(60, state.exams.first { it.id == "3104" }.minutes)
    }

    @Test
    fun reviewerAddressSignsInToDemoAndRestarts() {
        val model = started()
        model.loginNative("siswa.demo@example.invalid", "DemoWaskita#2025")
        // The reviewer address switches to the demo environment and restarts MainActivity in a
        // cleared task. The demo environment's saved session shows that the login happened there.
        val restart = await { shadowOf(app).nextStartedActivity }
        assertEquals("sch.smkwaskita.cbt.MainActivity", restart.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
        assertEquals(SchoolEnvironment.DEMO, SchoolEnvironment.current(app))
        assertTrue(AuthCoordinator.get(app, SchoolEnvironment.DEMO).hasSavedSession())
    }

    @Test
    fun demoSwitchIsRefusedWhileASessionOrExamWorkIsKept() {
        // Unfinished exam work on this phone, no session.
        EncryptedAttemptStore(app, "240101").write("""{"owner":"240101","v":1,"exam":"3101","start":{}}""")
        val model = started()
        model.loginNative("siswa.demo@example.invalid", "DemoWaskita#2025")
        await { model.state.value.status }
        // Removes that record's file, so that only the saved session blocks the second attempt.
        File(app.noBackupFilesDir, "attempt-240101-v1.bin").delete()
        // A saved session, no exam work.
        signIn(model)
        model.loginNative("siswa.demo@example.invalid", "DemoWaskita#2025")
        await { model.state.value.status }
        // nextStartedActivity would still hold a restart from either attempt, so this single null
        // check covers both refusals.
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(SchoolEnvironment.SCHOOL, SchoolEnvironment.current(app))
        assertFalse(AuthCoordinator.get(app, SchoolEnvironment.DEMO).hasSavedSession())
    }

    @Test
    fun forgottenPasswordIsReplacedByOtp() {
        // The demo reviewer's account, put back afterwards: the stub is shared.
        app.getSharedPreferences("school-environment", Context.MODE_PRIVATE).edit().putString("mode", "demo").commit()
        try {
            recover("Waskita#Baru2026", resend = true)
            val state = signIn(started(),
                "siswa.demo@example.invalid", "Waskita#Baru2026")
            assertEquals("Siswa Demo Peninjau", state.student!!.name)
        } finally {
            // Restores the first password even if the test fails, because later runs sign in with
            // it.
            recover("DemoWaskita#2025")
        }
    }

    @Test
    fun savedSessionIsRestoredAndRefreshedAfterExpiry() {
        signIn(started())
        // The access token before expiry, kept for comparison at the end.
        val before = storedSession().getString("access")
        stub("tokens/expire", JSONObject())
        // A new start finds the saved session; the rejected token is dropped and the next load renews it.
        val restored = LoginViewModel(app)
        // startupReady is awaited as a Boolean, which stays false until the start-up check has
        // run.
        await<Boolean> { restored.startupReady }
        assertTrue(restored.state.value.connected)
        restored.refresh()
        assertEquals("Rina Kartika Sari", await { restored.state.value.student }.name)
        // A different stored access token shows that the renewal happened and was saved.
        assertTrue(storedSession().getString("access") != before)
    }

    @Test
    fun rejectedRefreshEndsTheSession() {
        val model = started()
        signIn(model)
        val session = storedSession()
        // The refresh token is revoked on the server and the current access token is invalidated,
        // so the next load has no way to renew.
        HttpsTokenTransport().revoke(session.getString("refresh"))
        AuthCoordinator.get(app).invalidateAccessToken(session.getString("access"))
        model.refresh()
        val state = await { model.state.value.takeIf { !it.busy } }
        assertFalse(state.connected)
        assertEquals("Sesi masuk perlu diperbarui. Silakan masuk kembali.", state.status)
        // The failed renewal also removes the saved session.
        assertFalse(AuthCoordinator.get(app).hasSavedSession())
    }

    @Test
    fun logoutRevokesAndClearsTheSession() {
        val model = started()
        signIn(model)
        // Read before logout, which clears storage.
        val refresh = storedSession().getString("refresh")
        model.logout()
        assertEquals("Anda sudah keluar dari aplikasi.", await { model.state.value.status })
        assertFalse(AuthCoordinator.get(app).hasSavedSession())
        // Reusing the old refresh token directly against the token endpoint fails with
        // LOGIN_REQUIRED. This proves logout revoked it on the server as well as locally.
        val reuse = assertThrows(AuthFailure::class.java) {
            HttpsTokenTransport().exchange(mapOf("grant_type" to "refresh_token", "client_id" to "YOUR_OAUTH_CLIENT_ID",
                "refresh_token" to refresh))
        }
        assertEquals(AuthFailure.Reason.LOGIN_REQUIRED, reuse.reason)
    }

    @Test
    fun storedSessionOpensOnlyInItsOwnEnvironment() {
        EncryptedAuthStorage(app, SchoolEnvironment.SCHOOL).write("""{"phase":"active"}""")
        assertEquals("""{"phase":"active"}""", EncryptedAuthStorage(app, SchoolEnvironment.SCHOOL).read())
        File(app.noBackupFilesDir, "mobile-auth-v1.bin")
            .copyTo(File(SchoolEnvironment.DEMO.directory(app.noBackupFilesDir), "mobile-auth-v1.bin"))
        val moved = assertThrows(AuthFailure::class.java) { EncryptedAuthStorage(app, SchoolEnvironment.DEMO).read() }
        // Reading the copy fails with STORAGE, so stored data opens only in the environment that
        // wrote it.
        assertEquals(AuthFailure.Reason.STORAGE, moved.reason)
    }

    @Test
    fun tokenResponsesAreCheckedStrictly() {
        val access = "a".repeat(80)
        val refresh = "rt." + "r".repeat(40)
        fun body(type: String = "\"Bearer\"", token: String = access, expires: String = "300") =
            """{"token_type":$type,"access_token":"$token","refresh_token":"$refresh","expires_in":$expires}"""
        // A well-formed body decodes with expires_in 300.
        assertEquals(300L, HttpsTokenTransport.decodeTokens(body()).expiresIn)
        // Each variant must throw: 300.0, a quoted number, 301, 0, lowercase bearer, an uppercase
        // or 79-character access token, and a refresh token containing a space.
        for (bad in listOf(body(expires = "300.0"), body(expires = "\"300\""), body(expires = "301"), body(expires = "0"),
            body(type = "\"bearer\""), body(token = "A".repeat(80)), body(token = "a".repeat(79)),
            body().replace(refresh, "rt. " + "r".repeat(40)))) {
            assertThrows(bad, Exception::class.java) { HttpsTokenTransport.decodeTokens(bad) }
        }
    }

    /** A login model after its start-up check. */
    private fun started() = LoginViewModel(app).also { model -> await<Boolean> { !model.state.value.busy } }

    /** Signs in on the model (the school student by default) and waits for the home state. */
    private fun signIn(model: LoginViewModel, identity: String = "siswa@school.example", password: String = "Waskita#2025"): LoginState {
        model.loginNative(identity, password)
        // Returns once a student is loaded and the model is idle; a refused login would time out
        // here.
        return await { model.state.value.takeIf { it.student != null && !it.busy } }
    }

    /** Forgot-password through the recovery model: start, OTP from the stub, verify, complete. */
    private fun recover(password: String, resend: Boolean = false) {
        val model = PasswordRecoveryModel(app)
        model.act("start", JSONObject().put("identity", "siswa.demo@example.invalid"))
        // Each action is awaited until the step advances (1 after start, 2 after verify, 3 after
        // complete) and busy clears.
        await<Boolean> { model.step == 1 && !model.busy }
        if (resend) {
            // A new code is sent at most every 30 s; the refusal is shown and the step stays.
            model.act("resend", JSONObject())
            // The message is read only once it is non-empty and the model is idle.
            await { model.message.takeIf { !model.busy && it.isNotEmpty() } }
            assertTrue(model.message, model.message.startsWith("Tunggu"))
            assertEquals(1, model.step)
        }
        // The OTP is taken from the demo environment's stub, where this account lives.
        val otp = stub("otp?identity=siswa.demo@example.invalid", environment = SchoolEnvironment.DEMO)
        model.act("verify", JSONObject().put("code", otp.getString("code")))
        await<Boolean> { model.step == 2 && !model.busy }
        model.act("complete", JSONObject().put("password", password).put("confirmation", password))
        await<Boolean> { model.step == 3 && !model.busy }
    }

    /**
     * The school environment's session, parsed as JSON; !! fails the test if none is stored.
     */
    private fun storedSession() = JSONObject(EncryptedAuthStorage(app, SchoolEnvironment.SCHOOL).read()!!)

    /** Runs the main looper until the value appears (the models resume on Main after their I/O). */
    private fun <T : Any> await(value: () -> T?): T {
        repeat(750) {
            // idle runs only the tasks already due and does not move the clock forward, unlike the
            // idleFor helpers in the other tests.
            shadowOf(Looper.getMainLooper()).idle()
            // false is treated like null, so a Boolean condition keeps waiting until it becomes
            // true.
            value()?.takeIf { it != false }?.let { return it }
            Thread.sleep(20)
        }
        // 750 rounds with 20 ms sleeps give up after at least 15 s of real time.
        throw AssertionError("timed out")
    }
}
