/*
 * Shows a full-screen dialog with the signed-in student's profile, a device info card and account
 * actions, and can swap all of it for a release history view in place. AccountSheet keeps two
 * local flags. showHistory chooses which content the scrolling column draws. showHintAfterFallback
 * reveals a text hint once the student app cannot be launched. Student fields go through
 * AccountDetail, which turns null or blank values into a placeholder. The caller owns dismissal
 * and logout; busy disables the launch and logout buttons but never the close button.
 */
package sch.smkwaskita.cbt

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import sch.smkwaskita.updates.DeviceInfoCard

/**
 * Every student field may be null, and each has a fallback text, so the sheet can render before
 * any profile data exists; historyStore is only handed on to ReleaseHistoryContent.
 */
@Composable
fun AccountSheet(
    student: Student?,
    busy: Boolean,
    onDismiss: () -> Unit,
    onLogout: () -> Unit,
    historyStore: ReleaseHistoryStore? = null
) {
    val context = LocalContext.current
    // Both flags live in remember, so they reset when the dialog leaves composition; once the hint
    // is shown it stays until the sheet closes.
    var showHintAfterFallback by remember { mutableStateOf(false) }
    var showHistory by remember { mutableStateOf(false) }
    val scrollState = rememberScrollState()
    // Both views share one scrollState, so keying on showHistory sends every switch back to the
    // top instead of keeping the other view's offset; on first composition it simply scrolls to 0.
    LaunchedEffect(showHistory) { scrollState.scrollTo(0) }
    // Turning off the platform width and decorFitsSystemWindows lets the surface cover the whole
    // window, which is why the column applies safeDrawingPadding to keep content clear of system
    // bars.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Surface(Modifier.fillMaxSize(), color = Color.White) {
            Column(
                Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .verticalScroll(scrollState)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp)
            ) {
                // return@Column leaves the column's content lambda early, so none of the account
                // content below is emitted while history is shown; the back callback clears the
                // flag to bring it back.
                if (showHistory) {
                    ReleaseHistoryContent(onBack = { showHistory = false }, store = historyStore)
                    return@Column
                }
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                Text("Akun saya", style = MaterialTheme.typography.headlineSmall)
                CbtPill("SISWA", Waskita.green, Color(0xFFEAF7F2))
            }

            WaskitaHero {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    SchoolLogo(Modifier.size(48.dp))
                    Column(Modifier.weight(1f)) {
                        Text("CBT Waskita", color = Color.White, style = MaterialTheme.typography.titleMedium)
                        Text("SMKS Otomotif Waskita", color = Color(0xFFD6E1FF), style = MaterialTheme.typography.bodySmall)
                    }
                }
                HorizontalDivider(color = Color.White.copy(alpha = 0.15f))
                // A null student or a blank name both fall back to the generic label.
                Text(student?.name?.takeIf { it.isNotBlank() } ?: "Akun siswa", color = Color.White, style = MaterialTheme.typography.titleLarge)
                Text("Ruang ujian untuk akun sekolah Anda.", color = Color(0xFFD6E1FF), style = MaterialTheme.typography.bodySmall)
            }

            Surface(
                shape = RoundedCornerShape(20.dp),
                color = Waskita.paper,
                border = BorderStroke(1.dp, Waskita.line)
            ) {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    AccountDetail("book", "Kelas / rombel", student?.className)
                    HorizontalDivider(color = Waskita.line)
                    AccountDetail("person", "NISN", student?.nisn)
                    // Only the codes "L" and "P" are translated; any other value is shown as it
                    // is, and null reaches AccountDetail's placeholder.
                    AccountDetail("person", "Jenis kelamin", when(student?.gender) { "L" -> "Laki-laki"; "P" -> "Perempuan"; else -> student?.gender })
                    // Place and date are joined with ", ", skipping blank parts, so either one can
                    // appear alone; if both are missing, the empty result makes AccountDetail show
                    // its placeholder.
                    val birth = listOfNotNull(
                        student?.birthPlace?.takeIf { it.isNotBlank() },
                        student?.birthDate?.takeIf { it.isNotBlank() }?.let { raw ->
                            runCatching { LocalDate.parse(raw).format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("id-ID"))) }.getOrDefault(raw)
                        }
                    ).joinToString(", ")
                    AccountDetail("calendar", "Tempat, tanggal lahir", birth)
                    HorizontalDivider(color = Waskita.line)
                    AccountDetail("calendar", "Tahun ajaran", student?.year)
                }
            }

            Text(
                "Jika identitas tidak sesuai, hubungi guru atau pengawas sebelum memulai ujian.",
                color = Waskita.muted,
                style = MaterialTheme.typography.bodySmall
            )

            DeviceInfoCard(onHistory = { showHistory = true })

            Text("Keamanan akun sekolah", style = MaterialTheme.typography.titleMedium)
            Text(
                "Google dan Passkey menggunakan akun yang sama dengan Siswa Waskita. Kelola cara masuk, email, serta sesi sebelum memulai ujian.",
                color = Waskita.muted,
                style = MaterialTheme.typography.bodySmall
            )
            // getLaunchIntentForPackage gives null when no launchable app has that package, and
            // startActivity failures are caught by runCatching; both paths set the hint flag
            // instead of crashing.
            OutlinedButton(
                onClick = {
                    // Show a text hint when the student app is missing or cannot be opened.
                    val intent = context.packageManager.getLaunchIntentForPackage("sch.smkwaskita.siswa")
                    if (intent != null) runCatching { context.startActivity(intent) }.onFailure { showHintAfterFallback = true }
                    else showHintAfterFallback = true
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth()
            ) { CbtIcon("person"); Spacer(Modifier.width(8.dp)); Text("Buka Keamanan di Aplikasi Siswa") }
            if (showHintAfterFallback) {
                Text(
                    "Buka aplikasi Siswa Waskita → Akun → Keamanan akun, atau halaman Keamanan Akun di Portal sekolah.",
                    color = Waskita.muted
                )
            }

            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Close stays enabled while busy, so the sheet can always be dismissed, unlike the
                // launch and logout buttons.
                Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp), shape = RoundedCornerShape(16.dp)) { Text("Tutup") }
                OutlinedButton(
                    onClick = onLogout,
                    enabled = !busy,
                    shape = RoundedCornerShape(16.dp),
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                    colors = ButtonDefaults.outlinedButtonColors(containerColor = Color(0xFFFFEEEE), contentColor = Waskita.red),
                    border = BorderStroke(1.dp, Color(0xFFF1D4D4))
                ) { CbtIcon("logout"); Spacer(Modifier.width(8.dp)); Text("Keluar dari akun") }
            }
            }
        }
    }
}

/**
 * Draws one icon, label and value row; a null or blank value is replaced with "Belum tersedia" so
 * rows never render empty.
 */
@Composable
private fun AccountDetail(icon: String, label: String, value: String?) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        CbtIcon(icon)
        // weight(1f) gives the text column all the width left after the icon, so long values wrap
        // instead of pushing past the row.
        Column(Modifier.weight(1f)) {
            Text(label, color = Waskita.muted, style = MaterialTheme.typography.bodySmall)
            Text(value?.takeIf { it.isNotBlank() } ?: "Belum tersedia", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
        }
    }
}
