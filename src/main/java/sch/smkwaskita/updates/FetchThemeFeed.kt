/*
 * Downloads at most 32768 bytes of theme feed for this app and parses it. It stores the raw text,
 * and the parsed time minus the device clock, in preferences.
 */
package sch.smkwaskita.updates

import android.content.SharedPreferences

internal fun fetchThemeFeed(app: String, preferences: SharedPreferences): Pair<SchoolEvent?, Long> {
    val feed = String(
        EventFeed.fetch("/aplikasi/tema.json?app=$app", 32768),
        Charsets.UTF_8,
    )
    val parsed = EventFeed.parse(feed, app)
    preferences.edit()
        .putString("feed", feed)
        .putLong("clock_offset", parsed.second - System.currentTimeMillis())
        .apply()
    return parsed
}
