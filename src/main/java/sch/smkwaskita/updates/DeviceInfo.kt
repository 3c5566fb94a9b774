package sch.smkwaskita.updates

import android.content.Context
import android.os.Build
import java.util.UUID

object DeviceInfo {
    /**
     * Stays "unknown" until initialize runs.
     */
    @Volatile private var installation = "unknown"

    fun initialize(context: Context) {
        val preferences = context.applicationContext.getSharedPreferences(
            "school-device-info",
            Context.MODE_PRIVATE,
        )
        val existing = preferences.getString("id", null)
        // Generated once and then reused. A failed write throws.
        installation = existing ?: UUID.randomUUID().toString().also {
            check(preferences.edit().putString("id", it).commit())
        }
    }

    /**
     * Characters outside the set become underscores, then the result is cut to 60, e.g. "Pixel
     * (7)" becomes "Pixel _7_".
     */
    private fun safe(value: String): String =
        value.replace(Regex("[^a-zA-Z0-9 ._-]"), "_").take(60)

    fun userAgent(app: String, version: String): String =
        "${safe(app)}/${safe(version)} (Android ${safe(Build.VERSION.RELEASE)}; " +
            "${safe(Build.MANUFACTURER)} ${safe(Build.MODEL)}; ID ${installation.take(8)})"
}
