package sch.smkwaskita.cbt

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * These helpers read and write the state's value. Reads made during composition subscribe this
 * composable, so any change recomposes it.
 */
private fun readDrafts(state: MutableState<Map<String, AnswerDraft>?>) = state.value
private fun readCapturedImage(state: MutableState<String?>) = state.value
private fun readPhoto(state: MutableState<AnswerPhoto?>) = state.value
private fun readPendingPair(state: MutableState<Pair<String, AnswerDraft>?>) = state.value
private fun readCameraOpen(state: MutableState<Boolean>) = state.value
private fun writeCameraOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readCode(state: MutableState<String>) = state.value
private fun readSummaryDialog(state: MutableState<Boolean>) = state.value
private fun writeSummaryDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readConfirmDialog(state: MutableState<Boolean>) = state.value
private fun writeConfirmDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readExitDialog(state: MutableState<Boolean>) = state.value
private fun writeExitDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Closes the answer keyboard first; while the exam is still open, a dialog is shown instead of leaving.
private fun onSubmitClicked(
    controller: AnswerKeyboardController,
    state: ExamRoomState,
    submitting: () -> Unit,
    confirmDialog: MutableState<Boolean>,
) {
    // Order matters. A visible keyboard takes precedence, so the first tap only hides it and a
    // second tap is needed to submit. Once a receipt exists, or there are no questions,
    // submitting() runs with no dialog.
    when {
        controller.visible -> controller.hide()
        state.receipt == null && state.questions.isNotEmpty() -> writeConfirmDialog(confirmDialog, true)
        else -> submitting()
    }
}

@Composable
internal fun ExamRoomContent(
    keyboard: AnswerKeyboardController,
    drafts: MutableState<Map<String, AnswerDraft>?>,
    pendingAnswer: MutableState<Pair<String, AnswerDraft>?>,
    summaryDialog: MutableState<Boolean>,
    iconDialog: MutableState<Boolean>,
    exitDialog: MutableState<Boolean>,
    capturedImage: MutableState<String?>,
    viewedImage: MutableState<AnswerPhoto?>,
    cameraOpen: MutableState<Boolean>,
    state: ExamRoomState,
    openCamera: () -> Unit,
    examTitle: String,
    examSubtitle: String,
    escalateAccessShield: () -> Unit,
    onRetry: () -> Unit,
    reload: () -> Unit,
    openSubmitCamera: () -> Unit,
    toggleDoubtful: () -> Unit,
    saveNow: () -> Unit,
    code: MutableState<String>,
    update: (String, AnswerDraft) -> Unit,
    openPhoto: () -> Unit,
    openAttachedPhoto: (String) -> Unit,
    submit: () -> Unit,
    exit: () -> Unit,
    onPhotoChange: (String, ByteArray?, AnswerPhoto?) -> Unit,
    onCodeScanned: (String) -> Unit,
) {
    // The controller is provided around the dialogs as well, so any field inside them reads this
    // same controller.
    CompositionLocalProvider(LocalAnswerKeyboard provides keyboard) {
        Box(Modifier.fillMaxSize()) {
            // While any dialog is open, the exam content underneath is hidden from accessibility services.
            val dialogOpen = readDrafts(drafts) != null || readPendingPair(pendingAnswer) != null
                || readSummaryDialog(summaryDialog) || readConfirmDialog(iconDialog) || readExitDialog(exitDialog)
                || readCapturedImage(capturedImage) != null || readPhoto(viewedImage) != null || readCameraOpen(cameraOpen)
            Surface(
                Modifier.fillMaxSize().then(if (dialogOpen) Modifier.clearAndSetSemantics {} else Modifier),
                color = MaterialTheme.colorScheme.background,
            ) {
                examRoomSurfaceContent(
                    state, keyboard, openCamera, examTitle, examSubtitle, escalateAccessShield, onRetry, reload,
                    drafts, openSubmitCamera, toggleDoubtful, saveNow, exitDialog, code, cameraOpen, update,
                    openPhoto, openAttachedPhoto, viewedImage, capturedImage, summaryDialog,
                )
            }
            // A non-null map opens the stored-drafts dialog, and closing it resets the map to
            // null.
            readDrafts(drafts)?.let { snapshot ->
                val close = remember { { writeDrafts(drafts, null) } }
                ExamAlertDialog(
                    close,
                    {
                        TextButton(close) {
                            Text("Sudah dicatat")
                        }
                    },
                    { Text("Simpanan tanpa dikirim ke server") },
                    {
                        Column(
                            Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Text("Tunjukkan kepada pengawas jika diperlukan. Ini bukan bukti penerimaan server dan tidak akan dikirim otomatis. Simpanan berada pada HP ini; jangan hapus data aplikasi sebelum pemeriksaan selesai.")
                            snapshot.forEach { (questionId, draft) ->
                                val index = state.questions.indexOfFirst { it.id == questionId }
                                // index is zero-based, so the first question is shown as "Soal 1".
                                // A draft whose question is no longer listed falls back to its raw
                                // ID.
                                Text(if (index >= 0) "Soal ${index + 1}" else "ID soal $questionId", fontWeight = FontWeight.Bold)
                                // Typed text takes precedence over selections. Choice IDs are
                                // sorted so the listing does not depend on set order. An empty
                                // selection shows "Kosong".
                                Text(
                                    if (draft.text.isNotEmpty()) draft.text
                                    else "ID pilihan: ${draft.selected.sorted().joinToString(", ").ifEmpty { "Kosong" }}",
                                )
                                // The reuse button appears only when the question is still in the
                                // list and the exam still accepts answers: not blocked, not
                                // shielded, no receipt, and time remaining above zero.
                                if (index >= 0 && !state.blocked && !state.shielded && state.receipt == null && state.remaining > 0L) {
                                    // The lambda is keyed on questionId and draft, so it is
                                    // rebuilt whenever the row's draft changes rather than reusing
                                    // a stale one.
                                    val reuse = remember(questionId, draft) { { reuseDraftAction(questionId, draft, drafts, pendingAnswer) } }
                                    OutlinedButton(reuse) { Text("Gunakan kembali untuk soal ${index + 1}") }
                                }
                            }
                        }
                    },
                )
            }
            readPendingPair(pendingAnswer)?.let { (questionId, draft) ->
                val close = remember { { writePendingPair(pendingAnswer, null) } }
                ExamAlertDialog(
                    close,
                    {
                        // The save button stays visible but is disabled under the same conditions
                        // that hide the reuse button. The pending pair can still be dismissed with
                        // "Periksa lagi".
                        val unavailable = state.shielded || state.receipt != null || state.blocked || state.remaining <= 0L
                        val confirm = remember(update, questionId, draft) { { confirmPairAction(update, questionId, draft, pendingAnswer) } }
                        TextButton(confirm, enabled = !unavailable) {
                            Text("Benar, simpan", fontWeight = FontWeight.Bold)
                        }
                    },
                    { Text("Benarkah jawaban ini untuk soal ini?") },
                    {
                        Text(
                            "Pengenalan mengisi pilihan dan isian singkat bersamaan. Periksa kiri-kanan sebelum disimpan. " +
                                "Jika Anda salah membuka soal, batalkan sekarang dan buka soal yang tepat.",
                        )
                    },
                    { TextButton(close) { Text("Periksa lagi") } },
                )
            }
            if (readSummaryDialog(summaryDialog)) {
                val close = remember { { writeSummaryDialog(summaryDialog, false) } }
                ExamAlertDialog(
                    close,
                    {
                        val submitNow = remember(submit) { { confirmSummaryAction(submit, summaryDialog) } }
                        TextButton(submitNow) {
                            Text("Kumpulkan")
                        }
                    },
                    { Text("Sebelum mengumpulkan") },
                    {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // A question counts as filled when it has non-blank text, at least one
                            // selected choice, or an attached photo. Whitespace-only text does not
                            // count. With 10 questions and 7 filled, this shows "7 dari 10" and
                            // "Belum diisi" shows 3.
                            val answered = state.questions.count { question ->
                                val draft = state.drafts[question.id]
                                draft?.text?.isNotBlank() == true || draft?.selected?.isNotEmpty() == true ||
                                    state.answerPhotos.any { it.question == question.id }
                            }
                            CbtDataRow("Terisi di HP", "$answered dari ${state.questions.size} soal", "check")
                            // This row appears only once the server has reported a status.
                            state.status?.let { CbtDataRow("Terakhir diterima server", "${it.answered} dari ${it.total} soal", "check") }
                            // The warning is shown only while at least one answer is still
                            // unconfirmed by the server.
                            if (state.pending > 0) {
                                CbtNotice(
                                    "${state.pending} soal belum dikonfirmasi server. Saat mengumpulkan, aplikasi akan mencoba mengirimnya terlebih dahulu; jangan keluar sebelum bukti pengumpulan tampil.",
                                    tone = NoticeTone.Warning,
                                )
                            }
                            CbtDataRow("Belum diisi", "${state.questions.size - answered} soal", "book")
                            // This counts across every draft in state.drafts, not only drafts
                            // whose question is in state.questions, so it is not bounded by the
                            // rows above.
                            CbtDataRow("Ditandai ragu-ragu", "${state.drafts.values.count { it.doubtful }} soal", "notice")
                            Text(
                                "Periksa jawaban sebelum mengumpulkan. Aplikasi menyimpan perubahan terlebih dahulu dan menunggu bukti penerimaan server.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    },
                    { TextButton(close) { Text("Periksa jawaban") } },
                )
            }
            // This is the dialog set by onSubmitClicked when the exam is still open. It only
            // acknowledges and never submits.
            if (readConfirmDialog(iconDialog)) {
                val close = remember { { writeConfirmDialog(iconDialog, false) } }
                ExamAlertDialog(
                    close,
                    { TextButton(close) { Text("Mengerti") } },
                    { Text("Ujian belum selesai") },
                    { Text("Gunakan tombol Keluar untuk melanjutkan nanti, atau kumpulkan jawaban jika sudah selesai.") },
                )
            }
            if (readExitDialog(exitDialog)) {
                val close = remember { { writeExitDialog(exitDialog, false) } }
                ExamAlertDialog(
                    close,
                    {
                        val exitConfirmed = remember(exit) { { confirmExitAction(exit, exitDialog) } }
                        TextButton(exitConfirmed) {
                            Text("Keluar & lanjutkan nanti")
                        }
                    },
                    { Text("Selesai untuk saat ini?") },
                    { Text("Waktu tetap berjalan di server. Anda bisa masuk lagi dari seragam Anda untuk melanjutkan sebelum guru menutup ujian.") },
                    { TextButton(close) { Text("Kembali ke ujian") } },
                )
            }
            // The stored value is a question ID. The camera is composed only while the exam is not
            // shielded, not blocked and has no receipt.
            readCapturedImage(capturedImage)?.takeIf { !state.shielded && !state.blocked && state.receipt == null }?.let { questionId ->
                val close = remember { { writeCapturedImage(capturedImage, null) } }
                // The lambda is keyed on the callback and question ID, so a capture is always
                // reported for the question that opened the camera.
                val photoCaptured = remember(onPhotoChange, questionId) {
                        { bytes: ByteArray -> capturePhotoAction(onPhotoChange, questionId, capturedImage, bytes) }
                    }
                AnswerCamera(close, photoCaptured)
            }
            readPhoto(viewedImage)?.let { image ->
                val close = remember { { writePhoto(viewedImage, null) } }
                ExamAlertDialog(
                    close,
                    {
                        val remove = remember(onPhotoChange, image) { { removePhotoAction(onPhotoChange, image, viewedImage) } }
                        TextButton(remove) {
                            Text("Hapus lampiran", color = MaterialTheme.colorScheme.error)
                        }
                    },
                    { Text("Gambar terlampir") },
                    { Text("Hapus lampiran ini dari jawaban?") },
                    { TextButton(close) { Text("Selesai") } },
                )
            }
            // The supervisor-code dialog stays open until the state is cleared, either through
            // close or through the confirm button.
            if (readCameraOpen(cameraOpen)) {
                // Closing also clears the code, so the next time the dialog opens the field starts
                // empty.
                val close = remember {
                    { writeCameraOpen(cameraOpen, false); writeCode(code, "") }
                }
                ExamAlertDialog(
                    close,
                    {
                        confirmCodeButton(onCodeScanned, code, cameraOpen)
                    },
                    { Text("Pindai QR pengawas") },
                    {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Text("Masukkan kode 8 karakter (contoh ABCD-2345) dari pengawas untuk akun dan sesi ini. Jawaban dimuat dari server; perubahan lokal lama disimpan terpisah dan waktu tetap berjalan.")
                            val scanCode = readCode(code)
                            // Edits longer than 48 characters are dropped whole rather than cut
                            // short, so the field keeps its previous value. A 49-character paste
                            // leaves the field unchanged.
                            val codeChanged = remember { { value: String -> if (value.length <= 48) writeCode(code, value) } }
                            OutlinedTextField(scanCode, codeChanged, label = { Text("Kode sesi") })
                        }
                    },
                    { TextButton(close) { Text("Batal") } },
                )
            }
        }
    }
}
