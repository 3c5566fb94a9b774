/*
 * Compose screens and dialogs for the exam's app-pinning mode: a consent dialog shown while
 * Android is asked to pin the app, a full-screen recovery panel that hides the questions until
 * pinning is active again, and a help dialog for device problems. None of them keeps state of its
 * own. The caller passes in an ExamModeState, flags and callbacks, and each button only calls one
 * of those callbacks. The preparesExamMode extension decides whether an exam goes through this
 * flow at all.
 */
package sch.smkwaskita.cbt

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** True when the exam uses the native exam mode, is accessible and is not closed or archived. */
internal fun Exam?.preparesExamMode(): Boolean =
    this != null && nativeEnabled && accessNotice == null && status !in setOf("closed", "archived")

/**
 * The only action is cancel, placed in the confirm slot and also bound to dismissal, so the dialog
 * offers no way forward; it stays up until the caller stops composing it or onCancel runs.
 */
@Composable
internal fun ExamModeConsent(resuming: Boolean = false, onCancel: () -> Unit) {
    ExamAlertDialog(
        onDismissRequest = onCancel,
        confirm = { TextButton(onCancel) { Text("Batal") } },
        title = { Text("Menyiapkan mode ujian") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Setujui permintaan Sematkan aplikasi dari Android agar CBT tetap berada di layar.")
                // resuming picks the wording: when true, the text says answers are kept and the
                // exam time keeps running; when false, it says the server exam has not started
                // yet.
                Text(
                    text = if (resuming) "Soal tetap disembunyikan selama menunggu konfirmasi Android. Jawaban tersimpan dan waktu ujian tetap berjalan."
                    else "Langkah ini belum memulai ujian di server. Tunggu konfirmasi Android sebelum melanjutkan proses masuk ujian.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // The bar is indeterminate because the wait for Android's answer has no measurable
                // progress.
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        },
    )
}

@Composable
internal fun ExamModeRecovery(
    state: ExamModeState,
    paused: Boolean,
    onActivate: () -> Unit,
    onHelp: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
    ) {
        WaskitaBrand()
        CbtPanel("Mode ujian perlu diaktifkan", "lock") {
            // paused chooses between a temporary exit the supervisor allowed and a pin that is not
            // active or has come loose; the same activation button serves both cases.
            Text(
                if (paused) "Pengawas telah mengizinkan keluar sementara untuk menangani kendala."
                else "Penyematan aplikasi belum aktif atau telah terlepas. Soal disembunyikan sampai mode ujian aktif kembali.",
            )
            Text(
                text = "Jawaban di HP tetap disimpan. Waktu dan status ujian tetap mengikuti server.",
                style = MaterialTheme.typography.bodySmall,
            )
            // A notice from the state is shown as a warning above the button; a null notice adds
            // nothing.
            state.notice?.let { CbtNotice(it, tone = NoticeTone.Warning) }
            // The button is disabled while state.requesting is true, so a second pinning request
            // cannot start before Android answers; the label changes to a waiting message at the
            // same time.
            Button(onActivate, enabled = !state.requesting, modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp)) {
                Text(if (state.requesting) "Menunggu persetujuan Android…" else "Aktifkan mode ujian")
            }
            TextButton(onHelp, modifier = Modifier.fillMaxWidth()) { Text("Butuh pendampingan") }
        }
    }
}

@Composable
internal fun ExamModeHelp(
    onDismiss: () -> Unit,
    onSupervisedPause: (() -> Unit)? = null,
) {
    ExamAlertDialog(
        onDismissRequest = onDismiss,
        confirm = { TextButton(onDismiss) { Text("Tutup") } },
        title = { Text("Bantuan kendala") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Tunjukkan HP ini kepada pengawas jika koneksi, kamera, atau perangkat bermasalah. Jangan menghapus data aplikasi atau memasang ulang CBT.")
                Text("Jawaban yang belum terkirim tetap disimpan. Waktu ujian tetap berjalan; pengumpulan selesai setelah bukti penerimaan server tampil.")
                // The temporary-exit button appears only when onSupervisedPause is non-null, and
                // the text treats that as the supervisor's permission already being granted;
                // otherwise only the explanation of the supervised recovery flow is shown.
                if (onSupervisedPause != null) {
                    Text("Izin pemulihan dari pengawas sudah diterima. Anda dapat keluar sementara untuk menangani kendala, lalu aktifkan mode ujian dan gunakan pemulihan yang tersedia.")
                    OutlinedButton(onSupervisedPause, modifier = Modifier.fillMaxWidth()) { Text("Keluar sementara") }
                } else {
                    Text("Jika perlu keluar sementara, pengawas memeriksa sesi dan memberikan izin melalui alur pemulihan yang sudah tersedia.", style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}
