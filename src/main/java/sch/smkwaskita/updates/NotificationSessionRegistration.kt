/*
 * Suspends and forwards the same context and api unchanged to registerNotifications, returning
 * whatever it returns.
 */
package sch.smkwaskita.updates

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun CoroutineScope.registerNotificationSession(
    context: Context,
    api: (String, JSONObject?) -> JSONObject,
) = registerNotifications(context, api)
