/*
 * Downloads the release-history JSON and parses it, storing the raw text in private shared
 * preferences so that cached() can return it later. refresh() blocks on OkHttp's synchronous
 * execute() and throws when any check fails.
 */
package sch.smkwaskita.cbt

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

class ReleaseHistoryStore(
    context: Context,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false).followSslRedirects(false)
        .callTimeout(12, TimeUnit.SECONDS).build(),
) {
    private val prefs = context.applicationContext
        .getSharedPreferences("cbt_release_history", Context.MODE_PRIVATE)
    /**
     * Any exception while parsing the stored text gives an empty list.
     */
    fun cached(): List<HistoryRelease> =
        runCatching { parseReleaseHistory(prefs.getString("json", "").orEmpty()) }.getOrDefault(emptyList())
    fun refresh(): List<HistoryRelease> {
        val request = Request.Builder().url("https://rilis.example/aplikasi/cbt/riwayat.json").header("Accept", "application/json").build()
        client.newCall(request).execute().use { response ->
            require(response.isSuccessful && response.header("Content-Type").orEmpty().startsWith("application/json"))
            val body = requireNotNull(response.body)
            require(body.contentLength() <= HISTORY_LIMIT)
            val source = body.source()
            // This catches bodies of unknown length, where contentLength is -1: if HISTORY_LIMIT +
            // 1 bytes can be buffered, the body is too long.
            require(!source.request(HISTORY_LIMIT + 1))
            val json = source.readUtf8()
            // Only a non-empty result replaces the cache, so an empty list never erases older
            // history.
            return parseReleaseHistory(json).also { releases ->
                if (releases.isNotEmpty()) prefs.edit().putString("json", json).apply()
            }
        }
    }
}
