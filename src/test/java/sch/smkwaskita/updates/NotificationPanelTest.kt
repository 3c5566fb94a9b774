/*
 * Drives the notification composables against the stub server, with a student signed in through
 * LoginViewModel. The test makes notices through the stub's control endpoint, marks and reads them
 * through model.notificationCall, and checks the badge, the unread filter and the open callback
 * against the server's unread count and read flags. A random run tag in each title keeps the
 * assertions to notices made by this run. The push registration check looks up the stub's device
 * record by the binding that NotificationSession saves in the notice preferences.
 */
package sch.smkwaskita.updates

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sch.smkwaskita.cbt.LoginViewModel
import sch.smkwaskita.cbt.MainActivitySingletons
import java.util.UUID
import sch.smkwaskita.stub
import sch.smkwaskita.await

/** The notification panel (J24) and push registration (J25) for a student signed in at the stub. */
@RunWith(RobolectricTestRunner::class)
class NotificationPanelTest {
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun thePanelListsFiltersAndOpensAnUnreadExamNotice() {
        val model = signedIn()
        // Eight characters of a random UUID tag this run's titles, so notices left on the stub by
        // other tests cannot satisfy the text lookups.
        val run = UUID.randomUUID().toString().take(8)
        val read = notice("Kartu ujian $run", "notifications")
        // The first notice is marked read on the server, so the Belum dibaca filter must hide it
        // while the second stays unread.
        model.notificationCall("notifications/read", JSONObject().put("id", read))
        val exam = notice("Ruang ujian $run", "exams/3102")
        // The count is read after both notices exist, and the badge must show exactly this number
        // before the panel is opened.
        val unread = model.notificationCall("notifications", null).getInt("unread")
        var opened = ""
        compose.setContent {
            NotificationButton(model::notificationCall, { opened = it }, badgeOwner = "240101",
                trigger = MainActivitySingletons.notificationHeaderAction)
        }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("$unread").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Notifikasi").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Ruang ujian $run").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Kartu ujian $run").assertExists()
        compose.onNodeWithText("Belum dibaca").performClick()
        compose.onNodeWithText("Kartu ujian $run").assertDoesNotExist()
        // Tapping an unread item is expected to pass its action_path to the open callback.
        compose.onNodeWithText("Ruang ujian $run").performClick()
        compose.waitUntil(20_000) { opened.isNotEmpty() }
        assertEquals("exams/3102", opened)
        val items = model.notificationCall("notifications", null).getJSONArray("items")
        // Opening the item must also mark it read on the server; it is found among all items by
        // the id that notice returned.
        assertEquals(true, (0 until items.length()).map(items::getJSONObject).single { it.getString("id") == exam }.getBoolean("read"))
        // The badge then drops by one, for example from 3 to 2.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("${unread - 1}").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aPanelRequestOpensThePanelAfterTheAccountChanges() {
        val model = signedIn()
        // The owner is Compose state, so the account can change while the button stays composed.
        var owner by mutableStateOf("240101")
        compose.setContent { NotificationButton(model::notificationCall, badgeOwner = owner) }
        compose.runOnIdle { owner = "240102" }
        compose.waitForIdle()
        // A panel request saved after the owner has changed must still open the panel, and the
        // Belum dibaca label shows that it is open.
        noticePreferences(app).edit().putBoolean("open_panel", true).apply()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Belum dibaca").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aSignedInSessionRegistersItsPushToken() {
        val model = signedIn()
        compose.setContent { NotificationSession(model.state.value.student!!.id, false, model::notificationCall) }
        // The wait ends once a token has been saved under registered_token, polling for at most 20
        // seconds.
        compose.waitUntil(20_000) { noticePreferences(app).getString("registered_token", null) != null }
        val binding = noticePreferences(app).getString("binding", null)
        val devices = stub("devices").getJSONArray("devices")
        // Exactly one device on the stub carries the saved binding; it must belong to student
        // 240101 and hold the same token.
        val device = (0 until devices.length()).map(devices::getJSONObject).single { it.getString("binding") == binding }
        assertEquals("240101", device.getString("student"))
        assertEquals(noticePreferences(app).getString("registered_token", null), device.getString("token"))
    }

    /**
     * Waits for the model's start-up work to finish before logging in, then until a student is set
     * and the model is idle again.
     */
    private fun signedIn() = LoginViewModel(app).also { model ->
        await { !model.state.value.busy }
        model.loginNative("siswa@school.example", "Waskita#2025")
        await { model.state.value.student != null && !model.state.value.busy }
    }

    /** A new unread notice for the student through the stub's control endpoint; returns its id. */
    private fun notice(title: String, path: String) = stub("notifications", JSONObject()
        .put("student", "240101").put("category", "exam").put("title", title).put("action_path", path)).getString("id")
}
