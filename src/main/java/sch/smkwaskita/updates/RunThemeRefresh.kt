/*
 * Runs a loop that never ends. Each pass publishes the wall time to tick, and on refresh passes it
 * writes the fetched event and clock offset into the Compose states.
 */
package sch.smkwaskita.updates

import android.content.SharedPreferences
import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Ticks every minute and refetches the theme feed at most every 15 minutes.
internal suspend fun runThemeRefresh(
    tick: MutableLongState,
    app: String,
    preferences: SharedPreferences,
    event: MutableState<SchoolEvent?>,
    offset: MutableLongState,
) {
    var refreshed = 0L
    while (true) {
        tick.longValue = System.currentTimeMillis()
        // A zero value forces a fetch on the first pass. elapsedRealtime keeps the interval
        // unaffected by changes to the wall clock.
        if (refreshed == 0L || SystemClock.elapsedRealtime() - refreshed >= 900_000) {
            refreshed = SystemClock.elapsedRealtime()
            // The timestamp is set before fetching, so a failed fetch waits a full interval. A
            // failure leaves event and offset unchanged.
            runCatching { withContext(Dispatchers.IO) { fetchThemeFeed(app, preferences) } }
                .getOrNull()
                ?.let { (active, current) ->
                    event.value = active
                    offset.longValue = current - System.currentTimeMillis()
                }
        }
        delay(60_000)
    }
}
