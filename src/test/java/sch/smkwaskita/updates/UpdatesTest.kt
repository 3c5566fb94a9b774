/*
 * Exercises the update gate, the device card and its release history, event theming of the home
 * screen and launcher icon, the install result receiver and the demo switch, all in one
 * ComponentActivity Compose rule. The tests set up state either on the stub server over HTTP (the
 * Play policy) or by writing the app's shared preferences and component settings directly, and
 * only then compose. Because the composables load in the background, the tests poll the semantics
 * tree with waitUntil instead of asserting at once. The Play policy test restores the announced
 * version in finally, because the policy lives on the stub and outlasts the test.
 */
package sch.smkwaskita.updates

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED as DISABLED
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED as ENABLED
import android.content.pm.PackageManager.DONT_KILL_APP
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.time.OffsetDateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sch.smkwaskita.cbt.LoginScreen
import sch.smkwaskita.cbt.LoginState
import sch.smkwaskita.cbt.Waskita
import sch.smkwaskita.environment.SchoolEnvironment

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    // The stub's Play policy: the version code pembaruan-play.json announces for cbt (installed: 57).
    private fun playPolicy(code: Int) {
        val connection = URI("https://e-learning.school.example/_stub/play-policy").toURL().openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write("""{"app":"cbt","version_code":$code}""".toByteArray()) }
        // check throws IllegalStateException on any other status, which fails the test before
        // anything is composed.
        check(connection.responseCode == 200)
    }

    /**
     * True while at least one node with exactly this text is in the tree; it serves as the
     * condition for waitUntil.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aRequiredPlayVersionBlocksTheApp() {
        // 58 is one above the installed 57, so the policy now demands a newer version.
        playPolicy(58)
        try {
            rule.setContent { UpdateGate { Text("Beranda") } }
            rule.waitUntil(30_000) { shown("Pembaruan wajib") }
        } finally {
            // Runs even when the wait times out, so later tests see the installed version
            // announced again.
            playPolicy(57)
        }
        // The blocked screen is expected to stay after the policy is restored, because this
        // assertion runs after finally.
        rule.onNodeWithText("Perbarui").assertIsDisplayed()
    }

    @Test
    fun theCurrentVersionPassesTheWelcomeAndUpdateGate() {
        rule.setContent { UpdateGate { Text("Beranda") } }
        // Gets the activity-scoped PlayUpdateModel, so its checked flag can tell the test when the
        // Play check has finished.
        val play = ViewModelProvider(rule.activity)[PlayUpdateModel::class.java]
        // Both conditions must hold together, so the missing Pembaruan wajib below cannot be an
        // early read made before the check ran.
        rule.waitUntil(30_000) { !shown("SMKS OTOMOTIF WASKITA") && play.state.value.checked }
        rule.onNodeWithText("Beranda").assertIsDisplayed()
        rule.onAllNodesWithText("Pembaruan wajib").assertCountEquals(0)
    }

    @Test
    fun theDeviceCardShowsThePublicAddressTheServerSaw() {
        rule.setContent { DeviceInfoCard() }
        rule.onNodeWithText("Detail perangkat untuk bantuan").performClick()
        rule.waitUntil(30_000) { shown("IP koneksi: 127.0.0.1") }
    }

    @Test
    @Config(qualifiers = "w411dp-h1200dp")
    fun theReleaseHistoryListsTheServersReleasesNewestFirst() {
        rule.setContent { DeviceInfoCard() }
        rule.onNodeWithText("Riwayat perubahan").performClick()
        // Counts only texts inside the dialog that contain Versi, so labels outside the dialog are
        // not counted.
        val entries = hasAnyAncestor(isDialog()) and hasText("Versi ", substring = true)
        rule.waitUntil(30_000) { rule.onAllNodes(entries).fetchSemanticsNodes().size == 3 }
        val versions = rule.onAllNodes(entries).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].single().text }
        // The installed release is marked terpasang, and the list runs newest first.
        assertEquals(listOf("Versi 1.20.1 · terpasang", "Versi 1.20.0", "Versi 1.19.4"), versions)
    }

    @Test
    fun anActiveEventThemesTheHomeInsideTheGateAndTheLauncherAnExpiredOneDoesNot() {
        val context = rule.activity
        val packages = context.packageManager
        // Reads the enabled state of a launcher alias under sch.smkwaskita.cbt.launcher by its
        // short name.
        fun alias(name: String) = packages.getComponentEnabledSetting(ComponentName(context, "sch.smkwaskita.cbt.launcher.$name"))
        // An earlier event left its launcher icon on; the stored feed holds an event that ended yesterday.
        packages.setComponentEnabledSetting(ComponentName(context, "sch.smkwaskita.cbt.launcher.Independence"), ENABLED, DONT_KILL_APP)
        // The stored event ran from eight days ago until one day ago, so it is already over.
        val ended = OffsetDateTime.now().minusDays(1)
        val event = JSONObject().put("id", "hut-ri").put("kind", "independence").put("palette", "crimson").put("icon", "independence")
            .put("title", "Dirgahayu").put("tagline", "Merdeka").put("message", "").put("footer", "")
            .put("starts_at", ended.minusDays(7).toString()).put("ends_at", ended.toString())
        // server_time is in seconds, as the division by 1000 gives.
        val feed = JSONObject().put("schema_version", 1).put("app", "cbt").put("server_time", System.currentTimeMillis() / 1000).put("event", event)
        // commit writes at once, so the feed is stored before the gate first reads it.
        context.getSharedPreferences("school-app-events-v1", Context.MODE_PRIVATE).edit().putString("feed", feed.toString()).commit()
        // Held below RESUMED, the theme shows the stored feed only and fetches nothing.
        val owner = object : LifecycleOwner {
            // A lifecycle owned by the test, so the test alone decides when the composition
            // reaches RESUMED.
            override val lifecycle = LifecycleRegistry(this).apply { currentState = Lifecycle.State.STARTED }
        }
        // The primary colour the home screen (its own WaskitaTheme, inside the gate) draws with.
        var primary = Color.Unspecified
        rule.setContent {
            CompositionLocalProvider(LocalLifecycleOwner provides owner) {
                // recoverySummary is used as a hook that runs inside the login screen's
                // composition and records the theme's primary colour from there.
                UpdateGate { LoginScreen(LoginState(connected = true), true, { _, _ -> }, {}, recoverySummary = { primary = MaterialTheme.colorScheme.primary }) }
            }
        }
        // With only the expired feed, the Standard icon must be switched back on and Independence
        // off, which undoes the state set up above.
        rule.waitUntil(30_000) { !shown("Hari Kemerdekaan") && alias("Standard") == ENABLED && alias("Independence") == DISABLED }
        rule.onAllNodesWithText("Hari Kemerdekaan").assertCountEquals(0)
        // With no active event, the home screen keeps the default Waskita blue.
        assertEquals(Waskita.blue, primary)
        // Resumed, it fetches the school's feed, whose event (crimson) is on now; the gate lets the home through.
        rule.runOnUiThread { owner.lifecycle.currentState = Lifecycle.State.RESUMED }
        // The fetched event must show its banner, switch on its own launcher icon and get past the
        // welcome screen.
        rule.waitUntil(30_000) { shown("Hari Kemerdekaan") && alias("Independence") == ENABLED && !shown("SMKS OTOMOTIF WASKITA") }
        assertEquals(DISABLED, alias("Standard"))
        // The primary colour expected for the crimson palette.
        assertEquals(Color(0xFFB43C53), primary)
        // Its dialog shows the event's picture, verified against the feed's hash and kept in the cache.
        rule.onNodeWithText("Hari Kemerdekaan").performClick()
        // The picture is written under cacheDir/event-images, so any file there shows that it was
        // cached.
        rule.waitUntil(30_000) { shown("Dirgahayu Republik Indonesia") && File(context.cacheDir, "event-images").list().orEmpty().isNotEmpty() }
        // A damaged cache file is fetched again and replaced when the dialog opens next.
        val cached = File(context.cacheDir, "event-images").listFiles()!!.single().apply { writeBytes(byteArrayOf(0)) }
        rule.onNode(hasText("Tutup") and hasAnyAncestor(isDialog())).performClick()
        rule.onNodeWithText("Hari Kemerdekaan").performClick()
        rule.waitUntil(30_000) { cached.length() > 1 }
    }

    @Test
    fun theInstallReceiverTakesOnlyTheCurrentSessionsResult() {
        val context = rule.activity
        // Records token t1 and session 7 as the install in progress, under the preferences key
        // UpdateInstaller uses.
        context.getSharedPreferences(UpdateInstaller.PREFS, Context.MODE_PRIVATE).edit().putString("token", "t1").putInt("session", 7).commit()
        // What PackageInstaller sends to the PendingIntent of UpdateInstaller.start.
        fun deliver(token: String) {
            // The token travels as the data URI's path, and the session id and an aborted status
            // travel as extras.
            UpdateInstallReceiver().onReceive(context, Intent(context, UpdateInstallReceiver::class.java).setAction("sch.smkwaskita.cbt.UPDATE_INSTALL_RESULT")
                .setData(Uri.parse("waskita-update://sch.smkwaskita.cbt/$token")).putExtra(PackageInstaller.EXTRA_SESSION_ID, 7)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED))
        }
        // A result with a stale token must leave results empty, even though its session id is the
        // right one.
        deliver("t0")
        assertNull(UpdateInstaller.results.value)
        deliver("t1")
        // Only the matching token publishes the status.
        assertEquals(PackageInstaller.STATUS_FAILURE_ABORTED, UpdateInstaller.results.value?.status)
    }

    @Test
    fun switchingToDemoAndBackRestartsInTheOtherEnvironment() {
        val context = rule.activity
        // Raised after each switch; the key around the content then throws away and rebuilds the
        // composables, as a fresh start of the app would.
        var start by mutableIntStateOf(0)
        // Each start of the app composes the notice and chooser afresh.
        rule.setContent { key(start) { Column { DemoModeNotice(); DemoModeChooser(enabled = true) { true } } } }
        // Clicks a chooser button, confirms with Lanjutkan, waits for the saved environment to
        // change, and expects MainActivity to be the next started activity.
        fun switch(button: String, target: SchoolEnvironment) {
            rule.onNodeWithText(button).performClick()
            rule.onNodeWithText("Lanjutkan").performClick()
            rule.waitUntil(30_000) { SchoolEnvironment.current(context) == target }
            // nextStartedActivity removes the intent from Robolectric's queue, so each switch
            // checks only its own restart.
            assertEquals("sch.smkwaskita.cbt.MainActivity", shadowOf(context.application).nextStartedActivity.component?.className)
            start++
        }
        switch("Coba aplikasi dengan akun demo", SchoolEnvironment.DEMO)
        // In demo the notice containing Mode demo is shown; after the switch back, no such text
        // may remain.
        rule.onNodeWithText("Mode demo", substring = true).assertIsDisplayed()
        switch("Kembali ke akun sekolah", SchoolEnvironment.SCHOOL)
        rule.onAllNodesWithText("Mode demo", substring = true).assertCountEquals(0)
    }
}
