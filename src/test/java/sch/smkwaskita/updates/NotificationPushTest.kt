/*
 * Feeds data messages to SchoolMessagingService as Firebase Messaging delivers them, and reads the
 * result through Robolectric's NotificationManager shadow. Only a message carrying the binding
 * saved by bindNoticeOwner may post a notification. That notification's content intent, passed to
 * requestNotificationPanel, must make a NotificationButton composed afterwards open its panel.
 */
package sch.smkwaskita.updates

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class NotificationPushTest {
    @get:Rule val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val manager = context.getSystemService(NotificationManager::class.java)

    /**
     * Each call builds and creates a new service through Robolectric and hands it one
     * RemoteMessage whose data holds the binding, the app, the notice id and the exam category.
     */
    private fun push(binding: String, id: String) =
        Robolectric.buildService(SchoolMessagingService::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("100000000000@fcm.googleapis.com")
                .addData("binding", binding).addData("app", noticeApp(context))
                .addData("notice_id", id).addData("category", "exam").build(),
        )

    @Test
    fun aPushForTheCurrentBindingIsShownAndItsTapOpensThePanel() {
        val binding = bindNoticeOwner(context, "240101", false)
        // A random binding stands for some other owner, so nothing may be posted.
        push(UUID.randomUUID().toString(), "801")
        assertEquals(0, shadowOf(manager).allNotifications.size)
        push(binding, "801")
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("Ujian · Waskita", shadowOf(notification).contentTitle)
        // The saved intent behind the notification's PendingIntent must count as a panel request;
        // the button below is then expected to open on its own, showing the empty-list text for
        // its empty items array.
        assertTrue(requestNotificationPanel(context, shadowOf(notification.contentIntent).savedIntent))
        compose.setContent {
            NotificationButton({ _, _ -> JSONObject().put("items", JSONArray()) }, badgeOwner = "240101")
        }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Belum ada notifikasi.").fetchSemanticsNodes().isNotEmpty() }
    }
}
