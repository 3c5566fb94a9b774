/*
 * DeviceInfo keeps a random installation id in private preferences and builds a sanitised
 * user-agent string from it. Call initialize before userAgent, or the id reads "unknown".
 * DeviceInfoCard shows the app label, the version and the update status from UpdateModel. It adds
 * Play update controls only for Play distribution. When the user opens the details, it fetches the
 * connection IP from a small JSON endpoint with strict size and schema limits. Release history
 * opens either through the caller's callback or through a local dialog.
 */
package sch.smkwaskita.updates

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object DeviceInfo {
    /**
     * Volatile, so a value written by initialize is seen by threads that later build user agents.
     */
    @Volatile private var installation = "unknown"

    fun initialize(context: Context) {
        val preferences = context.applicationContext.getSharedPreferences(
            "school-device-info",
            Context.MODE_PRIVATE,
        )
        val existing = preferences.getString("id", null)
        // Reuses the stored id. Otherwise it generates a UUID and commits it synchronously, and
        // check throws if the write fails, so the id stays stable across launches.
        installation = existing ?: UUID.randomUUID().toString().also {
            check(preferences.edit().putString("id", it).commit())
        }
    }

    /**
     * Replaces each character outside letters, digits, space, dot, underscore and hyphen with an
     * underscore, then cuts the result to 60 characters, e.g. "Pixel 8 (Pro)" becomes "Pixel 8
     * _Pro_".
     */
    private fun safe(value: String): String =
        value.replace(Regex("[^a-zA-Z0-9 ._-]"), "_").take(60)

    /**
     * Only the first 8 characters of the installation id are exposed, e.g. "Siswa/1.2 (Android 14;
     * Google Pixel 8; ID 1a2b3c4d)".
     */
    fun userAgent(app: String, version: String): String =
        "${safe(app)}/${safe(version)} (Android ${safe(Build.VERSION.RELEASE)}; " +
            "${safe(Build.MANUFACTURER)} ${safe(Build.MODEL)}; ID ${installation.take(8)})"
}

@Composable
fun DeviceInfoCard(model: UpdateModel = viewModel(), onHistory: (() -> Unit)? = null) {
    val context = LocalContext.current
    val state by model.state.collectAsStateWithLifecycle()
    // The Play model is obtained only for Play distribution. Otherwise playState stays null and
    // the Play section is skipped.
    val playModel: PlayUpdateModel? = if (model.playDistribution) viewModel() else null
    val playState = playModel?.state?.collectAsStateWithLifecycle()?.value
    var ip by remember { mutableStateOf("Belum diperiksa") }
    var observed by remember { mutableStateOf("") }
    var checking by remember { mutableStateOf(false) }
    // Incrementing attempt changes the effect key, which reruns the IP lookup for "Coba lagi".
    var attempt by remember { mutableIntStateOf(0) }
    var showDetails by remember { mutableStateOf(false) }
    var showHistory by remember { mutableStateOf(false) }
    // Runs when the details open and on each retry. Closing the details changes the key, which
    // cancels a running fetch, and the new run returns at once.
    LaunchedEffect(attempt, showDetails) {
        if (!showDetails) return@LaunchedEffect
        checking = true
        try {
            val json = withContext(Dispatchers.IO) {
                // Redirects and caching are off and each timeout is 6 seconds, so every check
                // contacts this endpoint directly.
                val connection = URI("https://updates.example/aplikasi/perangkat.json").toURL().openConnection() as HttpURLConnection
                connection.connectTimeout = 6000
                connection.readTimeout = 6000
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                try {
                    // A non-200 status throws IllegalArgumentException. The outer catch turns it
                    // into the "Belum tersedia" text.
                    require(connection.responseCode == HttpURLConnection.HTTP_OK)
                    // Read at most 2 KiB of response body
                    val body = connection.inputStream.use { input ->
                        val output = ByteArrayOutputStream()
                        val buffer = ByteArray(512)
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                            // The size check runs after each write, so a body up to 2048 bytes is
                            // accepted and any read that pushes the total past it aborts.
                            require(output.size() <= 2048)
                        }
                        output.toByteArray()
                    }
                    // Requires schema_version 1 and an ip of at most 45 characters. A missing key
                    // throws JSONException, which is also handled by the fallback.
                    JSONObject(body.toString(Charsets.UTF_8)).also { json ->
                        require(json.getInt("schema_version") == 1)
                        require(json.getString("ip").length <= 45)
                    }
                }
                finally { connection.disconnect() }
            }
            // If observed_at is missing, getString throws after ip is set. The catch then
            // overwrites ip with the fallback text.
            ip = json.getString("ip"); observed = json.getString("observed_at")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ip = "Belum tersedia · periksa koneksi"; observed = ""
        } finally {
            // Cleared even on cancellation, so the retry button is never left disabled.
            checking = false
        }
    }
    Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) {
        Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Aplikasi & perangkat", style = MaterialTheme.typography.titleMedium)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(model.label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                Text("Versi " + model.installedVersion, style = MaterialTheme.typography.labelLarge)
            }
            // Status priority: Play distribution first, then a required update, then verified, and
            // otherwise unconfirmed.
            Text(
                if (model.playDistribution) "Pembaruan dikelola melalui Google Play"
                else if (state.required) "Pembaruan tersedia"
                else if (state.verified) "Versi telah diperiksa"
                else "Versi belum terkonfirmasi",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            playModel?.also { play ->
                playState?.message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                if (playState?.required == true) Text("Pembaruan melalui Google Play diperlukan.", style = MaterialTheme.typography.bodySmall)
                // The button is disabled while a Play check runs, so repeated taps cannot start
                // overlapping checks.
                TextButton(onClick = { play.check(true) }, enabled = playState?.checking != true) {
                    Text(if (playState?.checking == true) "Memeriksa Google Play…" else "Periksa pembaruan")
                }
                TextButton({ openPlayStore(context, model) }) { Text("Buka di Google Play") }
            }
            // A caller-supplied onHistory takes precedence. The local dialog is used only when it
            // is null.
            TextButton({ if (onHistory != null) onHistory() else showHistory = true }) { Text("Riwayat perubahan") }
            HorizontalDivider()
            Text(Build.MODEL + " · Android " + Build.VERSION.RELEASE, style = MaterialTheme.typography.bodyMedium)
            TextButton({ showDetails = !showDetails }) { Text(if (showDetails) "Tutup detail perangkat" else "Detail perangkat untuk bantuan") }
            if (showDetails) {
                Text("Produsen: ${Build.MANUFACTURER} · API ${Build.VERSION.SDK_INT}", style = MaterialTheme.typography.bodySmall)
                // The ID shown is cut back out of the user agent, between "; ID " and the closing
                // ")". For example, "…; ID 1a2b3c4d)" gives "1a2b3c4d".
                Text("ID instalasi: ${DeviceInfo.userAgent("Instalasi", model.installedVersion).substringAfter("; ID ").removeSuffix(")")}", style = MaterialTheme.typography.bodySmall)
                Text("IP koneksi: ${if (checking) "Memeriksa…" else ip}", style = MaterialTheme.typography.bodySmall)
                if (observed.isNotEmpty()) Text("Diperiksa: $observed", style = MaterialTheme.typography.bodySmall)
                Text("IP dapat berubah dan digunakan bersama pada jaringan yang sama.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // Disabled while checking, so a retry cannot restart a fetch that is still
                // running.
                TextButton(onClick = { attempt++ }, enabled = !checking) { Text("Coba lagi") }
            }
        }
    }
    // The dialog's dismiss callback clears showHistory, which removes the dialog.
    if (showHistory) ReleaseHistoryDialog(model) { showHistory = false }
}

private fun openPlayStore(context: Context, model: UpdateModel) {
    // runCatching swallows launch failures, such as no installed app handling the link, so the tap
    // simply does nothing.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(model.playStorePage))) }
}
