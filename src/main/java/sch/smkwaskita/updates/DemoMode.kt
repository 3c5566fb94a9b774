/*
 * Provides two Compose pieces built on the environment returned by SchoolEnvironment.current. The
 * first is a full-width banner shown only in the demo environment. The second is a button offering
 * a switch to the other environment. The chooser is driven by three state flags. The button opens
 * a confirmation dialog. Confirming sets checking and runs canSwitch on the IO dispatcher. A true
 * result calls SchoolEnvironment.switchAndRestart, while false or an exception raises a separate
 * problem dialog.
 */
package sch.smkwaskita.updates

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sch.smkwaskita.environment.SchoolEnvironment

/**
 * Tampil selebar layar saat aplikasi berjalan di lingkungan demo.
 */
@Composable
fun DemoModeNotice() {
    val context = LocalContext.current
    // The environment is read once and remembered for as long as this composable stays in the
    // composition, so recompositions do not query it again.
    val isDemo = remember { SchoolEnvironment.current(context).isDemo }
    if (isDemo) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.tertiaryContainer
        ) {
            Text(
                "Mode demo pemerintah kabupaten. Data siswa, guru, tugas, dan ujian bersifat contoh; data sekolah asli tidak digunakan.",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onTertiaryContainer,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
            )
        }
    }
}

/**
 * Tombol untuk beralih antara lingkungan sekolah dan demo. [canSwitch] dipanggil
 * di thread IO sebelum beralih; bila hasilnya false atau gagal, dialog masalah
 * ditampilkan.
 */
@Composable
fun DemoModeChooser(enabled: Boolean, canSwitch: suspend () -> Boolean) {
    val context = LocalContext.current
    // Remembered once like in DemoModeNotice, so the label, the dialog text and the target all
    // follow the environment as it was when the chooser first composed.
    val environment = remember { SchoolEnvironment.current(context) }
    val scope = rememberCoroutineScope()
    var confirmShown by remember { mutableStateOf(false) }
    var checking by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf(false) }
    // Always the opposite of the current environment: from demo the target is SCHOOL, otherwise
    // DEMO.
    val target = if (environment.isDemo) SchoolEnvironment.SCHOOL else SchoolEnvironment.DEMO
    // Disabled while a check runs, so the dialog cannot be reopened and a second canSwitch call
    // cannot start before the first one finishes.
    val buttonEnabled = enabled && !checking
    OutlinedButton(
        onClick = { confirmShown = true },
        modifier = Modifier.fillMaxWidth(),
        enabled = buttonEnabled
    ) {
        Text(if (environment.isDemo) "Kembali ke akun sekolah" else "Coba aplikasi dengan akun demo")
    }
    if (confirmShown) {
        AlertDialog(
            onDismissRequest = { if (!checking) confirmShown = false },
            title = {
                Text(if (target.isDemo) "Buka lingkungan demo?" else "Kembali ke lingkungan sekolah?")
            },
            text = {
                Text(
                    if (target.isDemo)
                        "Demo memakai siswa, guru, tugas, dan ujian contoh. Gunakan identitas demo yang tercantum di halaman masuk. Data sekolah tidak tersedia di sini."
                    else
                        "Masuk kembali menggunakan identitas sekolah Anda. Data demo tetap terpisah."
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        checking = true
                        scope.launch {
                            try {
                                // canSwitch runs on the IO dispatcher, and its result comes back
                                // to the composition's scope before the state is updated.
                                val allowed = withContext(Dispatchers.IO) { canSwitch() }
                                if (allowed) SchoolEnvironment.switchAndRestart(context, target)
                                else problem = true
                            } catch (e: CancellationException) {
                                // Cancellation, for example when the chooser leaves the
                                // composition, is rethrown so it is not reported as a switching
                                // problem.
                                throw e
                            } catch (_: Exception) {
                                // Any other failure is handled the same way as a false result.
                                problem = true
                            } finally {
                                // Runs on every outcome, including cancellation. When the result
                                // is false, the confirmation closes while the problem dialog
                                // opens, so the two never show together.
                                checking = false
                                confirmShown = false
                            }
                        }
                    },
                    enabled = !checking
                ) { Text(if (checking) "Memeriksa…" else "Lanjutkan") }
            },
            dismissButton = {
                TextButton(onClick = { confirmShown = false }, enabled = !checking) { Text("Batal") }
            }
        )
    }
    // Stays visible until the user closes it, independent of the confirmation dialog.
    if (problem) {
        AlertDialog(
            onDismissRequest = { problem = false },
            title = { Text("Tidak dapat beralih") },
            text = {
                Text(
                    "Tidak ada sesi sekolah yang tersimpan di perangkat ini. " +
                        "Data demo tidak dapat menjadi data sekolah."
                )
            },
            confirmButton = { TextButton(onClick = { problem = false }) { Text("Tutup") } }
        )
    }
}
