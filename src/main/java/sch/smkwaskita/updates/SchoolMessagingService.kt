/*
 * Turns push messages into generic, private notifications that open the app's notification panel.
 * A message is shown only outside demo mode, with an owner bound and not quiet, with matching
 * binding and app, and with a valid id and category. A new token is stored and registered_token is
 * cleared.
 */
package sch.smkwaskita.updates

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import sch.smkwaskita.environment.SchoolEnvironment

class SchoolMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        noticePreferences(this).edit()
            .putString("token", token)
            .remove("registered_token")
            .apply()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        if (SchoolEnvironment.current(this).isDemo) return
        val preferences = noticePreferences(this)
        val data = message.data
        val owner = preferences.getString("owner", "").orEmpty()
        if (owner.isEmpty() || preferences.getBoolean("quiet", false)) return
        // The binding is the one bindNoticeOwner last stored. Messages carrying another binding,
        // such as one from a previous owner, are dropped.
        if (data["binding"] != preferences.getString("binding", null) || data["app"] != noticeApp(this)) return
        // Accepts 1 to 20 digits without a leading zero. For example, "42" passes, while "042" and
        // "0" fail.
        val id = data["notice_id"]?.takeIf { it.matches(Regex("[1-9][0-9]{0,19}")) } ?: return
        val category = data["category"]?.takeIf { it in noticeCategories } ?: return
        val manager = getSystemService(NotificationManager::class.java)
        if (!manager.areNotificationsEnabled()) return
        // There is one channel per category, for example "waskita_exam" labelled "Ujian". Creating
        // an existing channel again keeps the user's settings for it.
        val channel = "waskita_$category"
        manager.createNotificationChannel(NotificationChannel(
            channel,
            noticeCategories.getValue(category),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Pemberitahuan sekolah untuk akun yang sedang masuk"
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        })
        // requestNotificationPanel reads this extra back. CLEAR_TOP together with SINGLE_TOP
        // reuses a MainActivity that is already running.
        val intent = Intent().setClassName(packageName, "$packageName.MainActivity")
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("waskita-notifications", true)
        // A request code derived from the id gives each notice its own PendingIntent.
        val open = PendingIntent.getActivity(
            this,
            id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_school_notification)
            .setContentTitle("${noticeCategories.getValue(category)} · Waskita")
            .setContentText("Ada informasi baru. Buka panel Notifikasi di aplikasi.")
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // The tag and id identify the notification, so a repeated notice_id replaces the earlier
        // one instead of adding another. Errors from notify are swallowed.
        runCatching { manager.notify("waskita_$id", id.hashCode(), notification) }
    }
}
