package sch.smkwaskita.cbt

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import sch.smkwaskita.updates.DemoModeNotice

/*
 * Body of the exam room: header, timer, receipt, protection and recovery
 * notices, the current question, navigation and the exam keyboard.
 */
@Composable
private fun ExamRoomContent(
    state: ExamRoomState,
    controller: AnswerKeyboardController,
    onExit: (() -> Unit)?,
    modeLabel: String?,
    receiptNotice: String?,
    onInspectLocal: () -> Map<String, AnswerDraft>,
    onHome: () -> Unit,
    onCheckPhoto: () -> Unit,
    drafts: MutableState<Map<String, AnswerDraft>>,
    onResume: () -> Unit,
    onLogin: () -> Unit,
    onRecheck: () -> Unit,
    confirmRecover: MutableState<Boolean>,
    recoveryCode: MutableState<String>,
    showRecoveryCode: MutableState<Boolean>,
    onAnswer: (NativeQuestion, AnswerDraft) -> Unit,
    onAnswerChanged: () -> Unit,
    onNavigate: (Int) -> Unit,
    essayReveal: MutableState<Boolean>,
    keyboardVisible: MutableState<Boolean>,
    confirmSubmit: MutableState<Boolean>,
) {
    // On wide screens the content is centred within a 1000dp column.
    Column(
        modifier = Modifier
            .safeDrawingPadding()
            .padding(horizontal = ((LocalConfiguration.current.screenWidthDp - 1000).coerceAtLeast(0) / 2).dp),
    ) {
        DemoModeNotice()
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The brand is dropped on screens shorter than 500dp to leave room for the question.
            if (LocalConfiguration.current.screenHeightDp >= 500) WaskitaBrand()
            // The exit header appears only before a receipt exists and only when the caller
            // provides an exit action.
            if (state.receipt == null && onExit != null) {
                // A narrow screen (under 360dp) or a font scale above 1.15 stacks the badge above
                // the exit button so they do not squeeze each other.
                val compact = LocalConfiguration.current.screenWidthDp < 360 || LocalDensity.current.fontScale > 1.15f
                val modeBadge: @Composable () -> Unit = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CbtIcon("lock", modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(modeLabel ?: "Mode ujian", color = Waskita.muted, style = MaterialTheme.typography.labelSmall)
                    }
                }
                // Hides the exam keyboard before leaving so it does not stay on screen after exit.
                val exitButton: @Composable () -> Unit = {
                    TextButton(onClick = remember(onExit) { { controller.hide(); onExit() } }) { Text("Keluar") }
                }
                if (compact) {
                    Column(Modifier.fillMaxWidth()) {
                        modeBadge()
                        Box(Modifier.align(Alignment.End)) { exitButton() }
                    }
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        modeBadge()
                        exitButton()
                    }
                }
            }
            // The timer needs a session status and is hidden once a receipt exists.
            if (state.receipt == null && state.status != null) {
                Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = Waskita.navy) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("SISA WAKTU", color = Color(0xFFD6E1FF), style = MaterialTheme.typography.labelSmall)
                            // The index is zero-based, so 1 is added for display.
                            Text(
                                if (state.questions.isEmpty()) "Memuat soal" else "${state.index + 1} / ${state.questions.size} soal",
                                color = Color.White,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // remaining counts seconds. For example, 3725 shows as 01:02:05. From 300
                        // seconds (five minutes) down, the timer turns light red instead of gold.
                        Text(
                            "%02d:%02d:%02d".format(state.remaining / 3600L, state.remaining % 3600L / 60L, state.remaining % 60L),
                            color = if (state.remaining <= 300L) Color(0xFFFFB7B7) else Waskita.gold,
                            style = MaterialTheme.typography.headlineSmall,
                        )
                    }
                }
            }
        }
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp)
                .padding(bottom = 18.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(state.title, style = MaterialTheme.typography.titleMedium)
            // securityUsed is in milliseconds against a 60-second total. The notice appears from
            // 30000 and turns to the error colour at 45000. Integer division truncates, so 47500
            // shows as "47/60 detik".
            if (state.receipt == null && state.securityUsed >= 30000L && !state.blocked) {
                Text(
                    "Gangguan terhitung: ${state.securityUsed / 1000L}/60 detik. " +
                        (if (state.securityUsed >= 45000L) "Segera kembali ke tampilan CBT penuh." else "Tetap di CBT agar tidak mencapai batas."),
                    color = if (state.securityUsed >= 45000L) MaterialTheme.colorScheme.error else Waskita.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            val receiptText = state.receipt
            if (receiptText != null) {
                // Parsed once per receipt string. getInt and getString throw if a field is missing
                // or of the wrong type.
                val receipt = remember(receiptText) { JSONObject(receiptText) }
                receiptNotice?.let { CbtNotice(it, tone = NoticeTone.Warning) }
                Card(shape = RoundedCornerShape(22.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        Surface(shape = RoundedCornerShape(24.dp), color = Color(0xFFE2F5EC)) {
                            CbtIcon("check", Waskita.green, Modifier.padding(12.dp).size(28.dp))
                        }
                        Text("Ujian berhasil dikumpulkan", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                        CbtPill("DITERIMA SERVER", Waskita.green, Color(0xFFE2F5EC))
                        Text("Bukti pengumpulan diterbitkan server sekolah.", color = Waskita.muted, style = MaterialTheme.typography.bodyMedium)
                        HorizontalDivider(color = Waskita.line)
                        Text("Jawaban tersimpan: ${receipt.getInt("answered_total")} dari ${receipt.getInt("question_total")}")
                        Text("Referensi: ${receipt.getString("receipt_id")}", style = MaterialTheme.typography.bodySmall)
                        Text("Dikumpulkan: ${schedule(receipt.getString("submitted_at"))}")
                        // A receipt can coexist with an invalidated exam, so the student is told
                        // to confirm with the proctor.
                        if (state.status?.status == "invalidated") {
                            Text("Status ujian dibatalkan. Konfirmasikan kepada pengawas.")
                        }
                    }
                }
                // Shown after a receipt because answers kept on the device are not covered by it.
                if (state.pending > 0 || state.archivedAnswers > 0 || state.photoPending) {
                    CbtNotice(
                        "Masih ada simpanan lokal untuk diperiksa" +
                            (if (state.photoPending) ", termasuk perubahan foto" else "") +
                            ". Bukti di atas hanya mencakup jawaban yang diterima server; simpanan lokal tidak otomatis menambah nilai.",
                        tone = NoticeTone.Warning,
                    )
                    // Photo changes alone cannot be inspected from here. The text below sends the
                    // student to the home screen for them.
                    if (state.pending > 0 || state.archivedAnswers > 0) {
                        OutlinedButton(
                            onClick = remember(onInspectLocal) { { drafts.value = onInspectLocal() } },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Periksa simpanan jawaban") }
                    }
                    if (state.photoPending) {
                        Text(
                            "Foto atau perubahan foto tersimpan terpisah di HP. Kembali ke beranda, lalu buka Periksa simpanan jawaban di HP bersama pengawas. Jangan hapus data aplikasi.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                Button(onClick = onHome, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) { Text("Kembali ke beranda") }
            } else {
                // The first matching case wins, so an unfinished photo outranks unsaved local
                // writes, which outrank unconfirmed answers. The second argument is true only when
                // nothing at all is outstanding.
                CbtNotice(
                    when {
                        state.photoPending -> "Ada foto menunggu penyelesaian pengiriman"
                        state.localWrites > 0 -> "Menyimpan perubahan di HP…"
                        state.pending > 0 -> "${state.pending} jawaban menunggu konfirmasi server"
                        state.verified && !state.blocked -> "Semua perubahan telah dikonfirmasi server"
                        state.status != null -> "Status jawaban server sedang diperiksa"
                        else -> "Menghubungkan sesi ujian…"
                    },
                    state.verified && !state.blocked && !state.photoPending && state.localWrites == 0 && state.pending == 0,
                )
                if (state.status != null && state.questions.isNotEmpty()) {
                    // A question counts as answered when its draft has non-blank text, at least
                    // one selection, or an attached photo. Whitespace-only text does not count.
                    val answered = state.questions.count { question ->
                        val draft = state.drafts[question.id]
                        draft?.text?.isNotBlank() == true ||
                            draft?.selected?.isNotEmpty() == true ||
                            state.answerPhotos.any { it.question == question.id }
                    }
                    CbtPanel("Status jawaban", "check") { AnswerStatusContent(answered, state) }
                }
                // Checks for exactly zero. Local saves stay on the device even though the
                // automatic submission includes only server-accepted answers.
                if (state.status != null && state.remaining == 0L) {
                    CbtNotice(
                        "Waktu pengerjaan habis. Pengumpulan otomatis hanya mencakup jawaban yang diterima server. Simpanan lokal tetap dipertahankan untuk pemeriksaan; tunggu bukti pengumpulan atau tekan Periksa kembali.",
                        tone = NoticeTone.Warning,
                    )
                }
                if (state.archivedAnswers > 0) {
                    CbtNotice("${state.archivedAnswers} jawaban lokal sebelum pemulihan disimpan terpisah di HP untuk pemeriksaan. Belum dihitung sebagai jawaban server; tidak dikirim otomatis.")
                }
                // Disabled while busy or shielded, so inspecting answers cannot overlap a
                // protection check or a running request.
                if (state.archivedAnswers > 0) {
                    TextButton(
                        onClick = remember(onInspectLocal) { { drafts.value = onInspectLocal() } },
                        enabled = !state.busy && !state.shielded,
                    ) { Text("Periksa simpanan jawaban") }
                }
                if (state.photoPending) {
                    CbtNotice(state.photoMessage ?: "Foto menunggu konfirmasi server. Anda dapat mengerjakan soal lain; pengumpulan menunggu unggahan selesai.")
                    // Re-checking is disabled until the photo retry countdown reaches zero.
                    OutlinedButton(
                        onClick = onCheckPhoto,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.busy && state.photoRetryIn == 0,
                    ) {
                        Text(if (state.photoRetryIn > 0) "Periksa foto (${state.photoRetryIn} detik)" else "Periksa foto")
                    }
                }
                // When the exam is also blocked, the blocked card below replaces this one.
                if (state.shielded && !state.blocked) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(24.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                    ) {
                        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                            CbtPill("SOAL DILINDUNGI", Waskita.blue, Color(0xFFEAF0FF))
                            Text("Kembali ke ruang ujian", style = MaterialTheme.typography.headlineSmall)
                            Text("Soal disembunyikan saat tampilan terganggu. Batas gangguan dihitung total 60 detik untuk keluar aplikasi, layar terkunci, atau beberapa jendela; kembali ke CBT tidak mengulang hitungan. Setelah batas tercapai, diperlukan izin pengawas. Waktu ujian tetap berjalan.")
                            state.message?.let { Text(it, color = Waskita.muted) }
                            if (state.retryIn > 0) {
                                Text("Coba kembali dalam ${state.retryIn} detik.", style = MaterialTheme.typography.bodySmall)
                            }
                            // Resuming waits for local writes to finish, for any retry countdown
                            // to reach zero and for the protection check to end. It stays disabled
                            // while the environment is flagged unsafe.
                            Button(
                                onClick = onResume,
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !state.environmentUnsafe && !state.checkingProtection && !state.busy &&
                                    state.localWrites == 0 && state.retryIn == 0,
                            ) {
                                Text(if (state.checkingProtection) "Memeriksa sesi…" else "Lanjutkan ujian")
                            }
                        }
                    }
                }
                if (state.blocked) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(24.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                    ) {
                        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                            // The first true case sets the label. An accepted recovery outranks a
                            // proctor lock, which outranks a guard held on the device.
                            CbtPill(
                                when {
                                    state.canRecover -> "IZIN PENGAWAS DITERIMA"
                                    state.status?.locked == true -> "DIKUNCI PENGAWAS"
                                    state.localGuardPending -> "PENGAMANAN DI PERANGKAT"
                                    state.errorCode in RETRYABLE_EXAM_CODES -> "KONFIRMASI SERVER TERTUNDA"
                                    else -> "PERLU PEMERIKSAAN SESI"
                                },
                                Color(0xFF9A4328),
                                Color(0xFFFFEEE7),
                            )
                            Text(
                                when {
                                    state.busy -> "Memproses pemulihan sesi"
                                    state.status?.expired == true -> "Waktu pengerjaan berakhir"
                                    state.canRecover -> "Ujian siap dipulihkan"
                                    else -> "Ujian belum dapat dilanjutkan"
                                },
                                style = MaterialTheme.typography.headlineSmall,
                            )
                            Text(
                                state.message ?: if (state.localGuardPending && state.status?.locked != true) {
                                    "Aplikasi menahan sesi di HP sambil memeriksa pengamanan. Status ini belum tentu tercatat di halaman pengawas. Jangan hapus data aplikasi; minta pengawas memeriksa aktivitas dan coba lagi."
                                } else {
                                    "Hubungi pengawas untuk memeriksa sesi Anda. Waktu ujian tetap berjalan."
                                },
                                color = Waskita.muted,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // The default text above already explains the device-only guard. This
                            // extra line covers the case where a server message replaced that
                            // text.
                            if (state.localGuardPending && state.status?.locked != true && state.message != null) {
                                Text(
                                    "Pengamanan ini tercatat di HP dan belum tentu terlihat sebagai pembekuan pada halaman pengawas. Jangan hapus data aplikasi.",
                                    color = Waskita.muted,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            if (state.retryIn > 0) {
                                Text("Mencoba kembali dalam ${state.retryIn} detik…", style = MaterialTheme.typography.bodySmall)
                            }
                            state.errorCode?.let { code ->
                                Text(
                                    "Referensi: $code" + (state.errorReference?.let { " · $it" } ?: ""),
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                            // A login error offers sign-in in place of the recheck button.
                            if (state.errorCode == "LOGIN_REQUIRED") {
                                Button(onClick = onLogin, modifier = Modifier.fillMaxWidth(), enabled = !state.busy) { Text("Masuk kembali") }
                            } else {
                                OutlinedButton(
                                    onClick = onRecheck,
                                    modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
                                    enabled = !state.busy && state.retryIn == 0,
                                ) {
                                    // Without a status the session never finished starting, so the
                                    // button wording points to the start process.
                                    Text(if (state.status == null) "Kembali / periksa proses mulai" else "Periksa kembali")
                                }
                            }
                            // Offered only when no session status exists, so there may be no exam
                            // to stay in.
                            if (state.status == null) {
                                TextButton(onClick = onHome, modifier = Modifier.fillMaxWidth(), enabled = !state.busy) { Text("Kembali ke beranda") }
                            }
                            if (state.canRecover) {
                                Button(
                                    onClick = remember { { confirmRecover.value = true } },
                                    modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
                                    enabled = !state.busy && state.localWrites == 0,
                                ) { Text("Pulihkan ujian") }
                            }
                            // Only these error codes allow a proctor code. The field is cleared
                            // before the dialog opens, so it never shows a code from an earlier
                            // attempt.
                            if (state.errorCode in setOf("CHANNEL_NOT_ALLOWED", "WRITER_CONFLICT", "WRITER_RECOVERY_REQUIRED", "START_RECOVERY_REQUIRED")) {
                                TextButton(
                                    onClick = remember {
                                        {
                                            recoveryCode.value = ""
                                            showRecoveryCode.value = true
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !state.busy && state.localWrites == 0,
                                ) { Text("Gunakan kode pengawas") }
                            }
                        }
                    }
                } else {
                    // An unblocked session with a message still gets a recheck button that follows
                    // the same retry countdown.
                    state.message?.let { message ->
                        CbtNotice(message, tone = NoticeTone.Warning)
                        if (state.retryIn > 0) {
                            Text("Mencoba kembali dalam ${state.retryIn} detik…", style = MaterialTheme.typography.bodySmall)
                        }
                        OutlinedButton(onClick = onRecheck, enabled = !state.busy && state.retryIn == 0) { Text("Periksa kembali") }
                    }
                    state.errorCode?.let { code ->
                        Text(
                            "Referensi: $code" + (state.errorReference?.let { " · $it" } ?: ""),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    if (state.canRecover) {
                        Button(
                            onClick = remember { { confirmRecover.value = true } },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !state.busy && state.localWrites == 0,
                        ) { Text("Pulihkan ujian") }
                    }
                }
                // The question, navigation and submit button are hidden while the exam is shielded
                // or blocked.
                if (!state.blocked && !state.shielded) {
                    state.questions.getOrNull(state.index)?.let { question ->
                        key(question.id) {
                            QuestionCard(
                                question,
                                state.index + 1,
                                state.questions.size,
                                state.drafts[question.id] ?: AnswerDraft(),
                                !state.blocked && !state.sendingFinal && state.remaining > 0L,
                                remember(onAnswer, question) { { draft: AnswerDraft -> onAnswer(question, draft) } },
                                state.images,
                                remember(onAnswerChanged) { { _: String -> onAnswerChanged() } },
                            )
                        }
                        if (question.type == "essay") {
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(24.dp),
                                colors = CardDefaults.cardColors(containerColor = Color.White),
                            ) {
                                EssayAnswerContent(state, onCheckPhoto, question, essayReveal, controller, keyboardVisible)
                            }
                        }
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            // Keyed on state so the lambda is rebuilt whenever the state changes.
                            // Without the key it would keep the index from its first composition
                            // and navigate relative to a stale position.
                            OutlinedButton(
                                onClick = remember(onNavigate, state) { { onNavigate(state.index - 1) } },
                                enabled = state.index > 0,
                            ) { Text("Sebelumnya") }
                            // lastIndex is one below the size, so "Berikutnya" is disabled on the
                            // last question.
                            Button(
                                onClick = remember(onNavigate, state) { { onNavigate(state.index + 1) } },
                                enabled = state.index < state.questions.lastIndex,
                            ) { Text("Berikutnya") }
                        }
                        QuestionNavigator(state, onNavigate)
                        // Submitting requires no pending photo, no unsaved local writes, no block
                        // and time left. This keeps the final send from leaving device-only
                        // changes behind.
                        Button(
                            onClick = remember { { confirmSubmit.value = true } },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                            enabled = !state.busy && !state.photoPending && !state.blocked &&
                                state.localWrites == 0 && state.remaining > 0L,
                        ) { Text("Kumpulkan ujian") }
                    }
                }
                // With no questions and no work in progress, the only way forward is the home
                // screen.
                if (state.questions.isEmpty() && !state.busy) {
                    OutlinedButton(onClick = onHome, modifier = Modifier.fillMaxWidth()) { Text("Kembali ke beranda") }
                }
            }
        }
        // The exam keyboard shows only under an essay question that is visible, with no receipt,
        // shield or block. Input is disabled during the final send or once time reaches zero.
        if (controller.visible && !state.shielded && !state.blocked && state.receipt == null &&
            state.questions.getOrNull(state.index)?.type == "essay"
        ) {
            SecureExamKeyboard(controller, !state.sendingFinal && state.remaining > 0L)
        }
    }
}
