/*
 * Keeps the notification state in one preferences file per environment: owner, binding, quiet and
 * open_panel. bindNoticeOwner writes this state, and the messaging service reads it before showing
 * anything. A tapped notification's extra becomes the open_panel flag.
 */
@file:JvmName("SchoolMessagingServiceKt")

package sch.smkwaskita.updates

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import sch.smkwaskita.environment.SchoolEnvironment
import java.util.UUID

/**
 * Keys are the category values a message may carry. Values label the channels and titles, and
 * linkedMapOf keeps insertion order.
 */
val noticeCategories = linkedMapOf(
    "exam" to "Ujian",
    "administration" to "Administrasi",
    "learning" to "Pembelajaran",
    "school" to "Sekolah",
    "update" to "Pembaruan aplikasi",
)

fun noticePreferences(context: Context): SharedPreferences {
    val name = SchoolEnvironment.current(context).fileName("school-notifications")
    return context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)
}

/**
 * The result must equal each message's app field.
 */
fun noticeApp(context: Context): String =
    when (context.packageName) {
        "sch.smkwaskita.siswa" -> "siswa"
        "sch.smkwaskita.cbt" -> "cbt"
        "sch.smkwaskita.kbm" -> "kbm"
        else -> "unsupported"
    }

fun requestNotificationPanel(context: Context, intent: Intent?): Boolean {
    if (intent?.getBooleanExtra("waskita-notifications", false) != true) return false
    // Removing the extra stops the same intent object from requesting the panel again.
    intent.removeExtra("waskita-notifications")
    noticePreferences(context).edit().putBoolean("open_panel", true).apply()
    return true
}

fun bindNoticeOwner(context: Context, owner: String?, quiet: Boolean): String {
    val preferences = noticePreferences(context)
    // When the owner changes, a new binding UUID makes messages for the old owner fail. The change
    // also clears registered_token and cancels every shown notification. commit() writes
    // synchronously, and check() throws if it fails.
    if (preferences.getString("owner", "") != owner.orEmpty()) {
        check(preferences.edit()
            .putString("owner", owner.orEmpty())
            .putString("binding", UUID.randomUUID().toString())
            .remove("registered_token")
            .commit())
        context.getSystemService(NotificationManager::class.java).cancelAll()
    }
    if (preferences.getBoolean("quiet", false) != quiet) {
        preferences.edit().putBoolean("quiet", quiet).commit()
    }
    // With a null owner on a fresh file, "" equals the default, so no binding was written above.
    // One is created here.
    return preferences.getString("binding", null)
        ?: UUID.randomUUID().toString().also {
            preferences.edit().putString("binding", it).commit()
        }
}
