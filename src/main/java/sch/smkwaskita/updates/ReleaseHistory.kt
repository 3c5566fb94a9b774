/*
 * Fetches, checks, caches and shows an app's release notes. fetchHistoryRaw downloads the raw
 * JSON, and parseHistory turns it into HistoryEntry values or throws on any rule break.
 * ReleaseHistoryDialog first shows the copy cached in SharedPreferences. It then fetches on the IO
 * dispatcher and replaces both the list and the cache only when the new document parses to at
 * least one release. HistoryEntryItem draws each release and takes its note headings from
 * historyLabels.
 */
package sch.smkwaskita.updates

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.LocalDate
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Keys are the only change types parseHistory accepts, so HistoryEntryItem's getValue lookup
 * cannot miss.
 */
val historyLabels = mapOf(
    "NEW" to "Fitur baru",
    "UPDATE" to "Pembaruan",
    "IMPROVE" to "Penyempurnaan",
    "FIX" to "Perbaikan",
    "SECURITY" to "Keamanan",
    "INFO" to "Informasi"
)

/**
 * Any broken rule throws and rejects the whole document, with no partial list. Repeated versions
 * keep their first occurrence, so releases 1.2.0, 1.2.0 and 1.1.9 give two entries.
 */
fun parseHistory(raw: String, app: String): List<HistoryEntry> {
    require(app in setOf("cbt", "kbm", "siswa"))
    // The limit counts UTF-8 bytes, not chars, the same 512 KiB that fetchHistoryRaw allows on
    // download.
    require(raw.toByteArray(Charsets.UTF_8).size <= 512 * 1024)
    val root = JSONObject(raw)
    // schema_version must be exactly 1, and app must equal the caller's app, so another app's
    // document is refused.
    require(root.getInt("schema_version") == 1 && root.getString("app") == app)
    val releases = root.getJSONArray("releases")
    // Zero releases pass here and give an empty list, which the dialog counts as a failed refresh.
    require(releases.length() <= 5)
    return (0 until releases.length()).map { i ->
        val item = releases.getJSONObject(i)
        val version = item.getString("version")
        // Needs three dot-separated groups of one to five digits: "2.10.3" passes, while "2.10"
        // and "v2.10.3" throw.
        require(version.matches(Regex("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}")))
        val changes = item.getJSONArray("changes")
        require(changes.length() in 1..40)
        // A missing or oddly shaped date becomes null. A well-shaped but impossible one such as
        // 2024-02-30 makes LocalDate.parse throw, which rejects the document.
        HistoryEntry(
            version,
            item.getString("title").requireHistoryText(180),
            item.optString("date").takeIf { it.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")) }
                ?.let(LocalDate::parse)?.toString(),
            (0 until changes.length()).map { j ->
                val change = changes.getJSONObject(j)
                require(change.getString("type") in historyLabels)
                // Each note is a (type, text) pair whose text is non-blank and at most 2,000
                // chars. Titles allow 180.
                change.getString("type") to change.getString("text").requireHistoryText(2_000)
            }
        )
    }.distinctBy { it.version }
}

/**
 * Blocking. Reads the model's app history from the update host, as ReleaseHistoryStore.refresh does;
 * a redirect, a non-JSON answer or a body over 512 KiB throws.
 */
internal fun fetchHistoryRaw(model: UpdateModel): String {
    // A fresh client is built on every call, and the 12-second callTimeout bounds the whole
    // exchange, body included.
    val client = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).callTimeout(12, TimeUnit.SECONDS).build()
    val request = Request.Builder().url("https://www.school-apps.example/aplikasi/${model.slug}/riwayat.json").header("Accept", "application/json").build()
    client.newCall(request).execute().use { response ->
        require(response.isSuccessful && response.header("Content-Type").orEmpty().startsWith("application/json"))
        val source = requireNotNull(response.body).source()
        // request(n) is true only when n bytes can be buffered, so asking for one byte past the
        // limit fails only for bodies over 512 KiB.
        require(!source.request(512L * 1024 + 1))
        return source.readUtf8()
    }
}

/**
 * Returns the receiver itself, so the check chains inside the HistoryEntry arguments.
 */
private fun String.requireHistoryText(max: Int): String = also {
    require(isNotBlank() && length <= max)
}

@Composable
fun ReleaseHistoryDialog(model: UpdateModel, onClose: () -> Unit) {
    val context = LocalContext.current
    // A "guru" model reads and writes under "kbm". Any other slug passes through and must be cbt,
    // kbm or siswa for parsing to succeed.
    val slug = if (model.slug == "guru") "kbm" else model.slug
    // Holds, per slug, the last raw JSON that parsed to a non-empty list.
    val preferences = remember { context.getSharedPreferences("school-release-history", Context.MODE_PRIVATE) }
    var entries by remember { mutableStateOf(emptyList<HistoryEntry>()) }
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    // Version of the single release whose notes are listed.
    var expanded by remember { mutableStateOf<String?>(null) }
    // Each increment restarts the LaunchedEffect below.
    var reload by remember { mutableIntStateOf(0) }

    LaunchedEffect(reload) {
        loading = true
        failed = false
        // The cache is read only while nothing is shown. With no stored key the empty default
        // fails to parse and becomes an empty list.
        if (entries.isEmpty()) {
            entries = runCatching {
                parseHistory(preferences.getString(slug, "").orEmpty(), slug)
            }.getOrDefault(emptyList())
        }
        try {
            val raw = withContext(Dispatchers.IO) { fetchHistoryRaw(model) }
            val fresh = parseHistory(raw, slug)
            if (fresh.isNotEmpty()) {
                entries = fresh
                // The cache is written only after a successful parse with at least one release.
                // apply persists it asynchronously.
                preferences.edit().putString(slug, raw).apply()
            } else failed = true
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            failed = true
        } finally {
            loading = false
            // Only the first time sets the first release as expanded. Later runs keep the existing
            // choice.
            expanded = expanded ?: entries.firstOrNull()?.version
        }
    }

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.safeDrawingPadding().fillMaxSize().padding(20.dp), Arrangement.spacedBy(12.dp)) {
                Text("Riwayat pembaruan", style = MaterialTheme.typography.headlineSmall)
                Text("${model.label} · versi terpasang ${model.installedVersion}", style = MaterialTheme.typography.bodySmall)
                if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                // Shows different text depending on whether an older list is still on screen.
                if (failed) Text(
                    if (entries.isEmpty()) "Riwayat belum dapat dimuat. Coba kembali." else "Menampilkan riwayat tersimpan. Pembaruan dari server belum berhasil.",
                    style = MaterialTheme.typography.bodySmall
                )
                // The weight lets the list fill the leftover height, keeping both buttons at the
                // bottom.
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The version keys are unique because parseHistory removes duplicate versions.
                    items(entries, key = HistoryEntry::version) { entry ->
                        HistoryEntryItem(entry, expanded, model)
                    }
                }
                // Disabled while loading, so reloads never overlap.
                OutlinedButton({ reload++ }, Modifier.fillMaxWidth(), enabled = !loading) { Text("Muat ulang") }
                Button(onClose, Modifier.fillMaxWidth()) { Text("Kembali") }
            }
        }
    }
}

/**
 * One release; its notes are listed only while it is the expanded one.
 */
@Composable
private fun HistoryEntryItem(entry: HistoryEntry, expanded: String?, model: UpdateModel) {
    Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) {
        Column(Modifier.fillMaxWidth().padding(18.dp), Arrangement.spacedBy(6.dp)) {
            // The installed marker needs an exact string match with the installed version.
            Text("Versi ${entry.version}" + if (entry.version == model.installedVersion) " · terpasang" else "", fontWeight = FontWeight.Bold)
            entry.date?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            Text(entry.title, style = MaterialTheme.typography.titleMedium)
            // Notes appear in document order, each under its type's heading.
            if (entry.version == expanded) entry.notes.forEach { (type, text) ->
                Text(historyLabels.getValue(type), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                Text(text, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
