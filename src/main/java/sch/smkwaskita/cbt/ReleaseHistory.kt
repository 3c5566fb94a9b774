/*
 * Parses a JSON release history into a validated list of HistoryRelease and shows it as a list of
 * expandable cards. parseReleaseHistory rejects the whole document on any size, schema, count or
 * field violation, so callers get either a complete list or an exception. ReleaseHistoryContent
 * first shows whatever the store has cached, then replaces it with the refreshed list when that is
 * non-empty. Composable state tracks loading, a failed refresh, whether cached data is on screen,
 * and the one expanded card.
 */
package sch.smkwaskita.cbt

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 512 * 1024 = 524,288 bytes, compared against the UTF-8 encoded size of the input rather than its
 * character count.
 */
internal const val HISTORY_LIMIT = 512 * 1024L

/**
 * The keys serve both as the allowed note types during parsing and as the label lookup when
 * rendering, so the two cannot drift apart.
 */
internal val releaseNoteLabels = mapOf(
    "NEW" to "Fitur baru",
    "UPDATE" to "Pembaruan",
    "IMPROVE" to "Penyempurnaan",
    "FIX" to "Perbaikan",
    "SECURITY" to "Keamanan",
    "INFO" to "Informasi"
)

/**
 * Every check uses require or a throwing JSON getter, so one bad release or note fails the whole
 * call with an exception instead of being skipped.
 */
internal fun parseReleaseHistory(text : String) : List<HistoryRelease> {
    // The size check runs before JSONObject is built, so oversized text is rejected without being
    // parsed.
    require(text.toByteArray().size <= HISTORY_LIMIT)
    val root = JSONObject(text)
    require(root.getInt("schema_version") == 1 && root.getString("app") == "")

    val items = root.getJSONArray("releases")
    // The limit of five releases matches the "five latest versions" caption on the screen.
    require(items.length() <= 5)

    // After mapping, distinctBy keeps the first release seen for each version string, and only
    // then is the list sorted.
    return (0 until items.length()).map { index ->
        val item = items.getJSONObject(index)
        val version = item.getString("version")
        require(Regex("").matches(version))

        val changes = item.getJSONArray("changes")
        // Each release must have between 1 and 40 notes; an empty changes array fails the parse.
        require(changes.length() in 1..40)

        HistoryRelease(
            version = version,
            title = item.getString("title").clean(180),
            date = item.optString("date").takeIf { it.matches(Regex("") ) }?.let { LocalDate.parse(it).toString() },
            changes = (0 until changes.length()).map { noteIndex ->
                val note = changes.getJSONObject(noteIndex)
                val type = note.getString("type")
                // This check guarantees that releaseNoteLabels.getValue in the card body finds a
                // label for every parsed note.
                require(type in releaseNoteLabels)
                ReleaseNote(type, note.getString("text").clean(2000))
            }
        )
    }.distinctBy { it.version }
        .sortedWith { current, previous ->
            val currentParts = current.version.split('.').map { it.toInt() }
            // For example, current 1.20.1 against previous 1.19.3: the first parts tie, then
            // 19.compareTo(20) is -1, so 1.20.1 sorts ahead.
            val previousParts = previous.version.split('.').map { it.toInt() }
            // Newest version first, compared by its first three numeric parts
            (0..2).firstNotNullOfOrNull { part -> previousParts[part].compareTo(currentParts[part]).takeIf { it != 0 } } ?: 0
        }
}

/**
 * Validates without trimming or otherwise altering the text. The limit counts UTF-16 chars.
 */
private fun String.clean(limit : Int) : String {
    require(!isBlank() && length <= limit)
    return this
}

@Composable
fun ReleaseHistoryContent(onBack : () -> Unit, store : ReleaseHistoryStore? = null) {
    val context = LocalContext.current
    // Keyed on store, so a supplied store is used as-is and a default one is created only when
    // none is passed.
    val history = remember(store) { store ?: ReleaseHistoryStore(context) }
    var releases by remember { mutableStateOf(emptyList<HistoryRelease>()) }
    var loading by remember { mutableStateOf(true) }
    var refreshFailed by remember { mutableStateOf(false) }
    var showingCache by remember { mutableStateOf(false) }
    var opened by remember { mutableStateOf<String?>(null) }
    var reloadToken by remember { mutableIntStateOf(0) }

    BackHandler(onBack = onBack)

    // Reruns whenever reloadToken changes. Leaving the composition cancels the running load.
    LaunchedEffect(reloadToken) {
        loading = true
        refreshFailed = false
        // The cache is read only while nothing is shown yet, so a reload keeps the current list
        // visible instead of swapping back to cached data.
        if (releases.isEmpty()) {
            releases = withContext(Dispatchers.IO) { history.cached() }
            showingCache = releases.isNotEmpty()
            opened = releases.firstOrNull()?.version
        }
        try {
            val remote = withContext(Dispatchers.IO) { history.refresh() }
            // An empty remote result counts as a failed refresh, and whatever list is already on
            // screen stays in place.
            if (remote.isNotEmpty()) {
                releases = remote
                showingCache = false
                opened = releases.first().version
            } else {
                refreshFailed = true
                showingCache = releases.isNotEmpty()
            }
        } catch (error : CancellationException) {
            throw error
        } catch (_ : Exception) {
            refreshFailed = true
            showingCache = releases.isNotEmpty()
        } finally {
            // Runs on success, failure and cancellation, which also re-enables the reload button.
            loading = false
        }
    }

    Text("Riwayat pembaruan", style = MaterialTheme.typography.headlineSmall)
    Text("CBT Waskita 1.20.1 terpasang · Lima versi terbaru", color = Waskita.muted, style = MaterialTheme.typography.bodySmall)
    if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
    if (showingCache) CbtNotice("Menampilkan riwayat yang tersimpan di HP." + if (refreshFailed) " Belum dapat memperbarui dari server." else "")
    if (!loading && releases.isEmpty()) {
        CbtNotice("Riwayat pembaruan belum tersedia. Periksa koneksi lalu coba kembali.", tone = NoticeTone.Warning)
    }

    releases.forEach { release ->
        val expanded = opened == release.version
        // Only the version held in opened is expanded, so opening one card collapses any other,
        // and tapping an open card closes it.
        Card({ opened = if (expanded) null else release.version }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = Waskita.paper)) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                    Text("Versi ${release.version}", fontWeight = FontWeight.Bold)
                    Text(if (expanded) "Tutup −" else "Lihat +", color = Waskita.blue, style = MaterialTheme.typography.labelMedium)
                }
                // Marks the card whose version string exactly equals the installed build's version
                // name.
                if (release.version == BuildConfig.VERSION_NAME) CbtPill("VERSI TERPASANG", Waskita.green, Color(0xFFE6F5EC))
                release.date?.let {
                    // The date is stored as an ISO string, so it is parsed again here for
                    // localized display.
                    Text(
                        LocalDate.parse(it).format(DateTimeFormatter.ofPattern("", Locale.forLanguageTag(""))),
                        color = Waskita.muted,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Text(release.title, style = MaterialTheme.typography.titleMedium)
                if (expanded) {
                    release.changes.forEach { change ->
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(releaseNoteLabels.getValue(change.type), color = Waskita.blue, style = MaterialTheme.typography.labelMedium)
                            Text(change.text, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        }
    }

    // Incrementing the token restarts the LaunchedEffect. The button is disabled while a load is
    // running.
    OutlinedButton({ reloadToken++ }, Modifier.fillMaxWidth(), enabled = !loading) { Text("Muat ulang riwayat") }
    Button(onBack, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("Kembali ke akun") }
}
