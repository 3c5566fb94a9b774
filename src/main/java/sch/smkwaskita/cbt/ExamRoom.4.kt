package sch.smkwaskita.cbt

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

@Composable
private fun ColumnScope.ExamStatusRows(answered: Int, state: ExamRoomState) {
    // The first row counts drafts on the device; the second is the server's last acknowledged
    // total, so they can differ.
    CbtDataRow("Terisi di HP (perkiraan)", "$answered dari ${state.questions.size} soal", "book")
    CbtDataRow("Terakhir diterima server", "${state.status.answered} dari ${state.status.total} soal", "check")
    if (state.pending > 0) {
        CbtNotice(
            "${state.pending} soal masih menunggu konfirmasi server. Terisi di HP belum berarti sudah diterima server.",
            tone = NoticeTone.Warning,
        )
    }
}

/** Teruskan perubahan draf jawaban untuk soal ini. */
private fun onAnswerChange(
    onAnswer: (String, AnswerDraft) -> Unit,
    question: NativeQuestion,
    draft: AnswerDraft,
) {
    onAnswer(question.id, draft)
}

private fun goPrevious(onNavigate: (Int) -> Unit, state: ExamRoomState) {
    onNavigate(state.index - 1)
}

private fun goNext(onNavigate: (Int) -> Unit, state: ExamRoomState) {
    onNavigate(state.index + 1)
}

@Composable
private fun ColumnScope.AnswerPhotoCard(
    state: ExamRoomState,
    onReloadPhotos: () -> Unit,
    question: NativeQuestion,
    photoTarget: MutableState<AnswerPhoto?>,
    controller: AnswerKeyboardController,
    selectedId: MutableState<String?>,
) {
    // Only this question's photos count toward the limit of 3.
    val photos = state.answerPhotos.filter { it.question == question.id }
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Foto jawaban (${photos.size}/3)", style = MaterialTheme.typography.titleMedium)
        Text(
            "Boleh menjawab dengan teks, foto tulisan di kertas, atau keduanya. Ambil langsung dari kamera; maksimal 2 MB per foto.",
            style = MaterialTheme.typography.bodySmall,
        )
        photos.forEach { photo ->
            state.photoImages[photo.id]?.let {
                // A photo without a decoded bitmap still gets its label and delete button.
                Image(
                    it.asImageBitmap(),
                    "Foto jawaban tersimpan",
                    Modifier.fillMaxWidth().heightIn(max = 320.dp),
                )
            }
            Text("Tersimpan di server", color = Waskita.green, style = MaterialTheme.typography.labelSmall)
            // Pilih foto yang akan dihapus; konfirmasinya ditampilkan terpisah.
            val onDelete = remember(photo) { { photoTarget.value = photo } }
            OutlinedButton(
                onDelete,
                enabled = !state.busy && !state.photoPending && state.remaining > 0,
            ) { Text("Hapus foto") }
        }
        state.photoMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        // Reload is hidden during an upload and shown only when photos never loaded or a message
        // reports a problem.
        if (!state.photoPending && (!state.photosLoaded || state.photoMessage != null)) {
            OutlinedButton(
                onReloadPhotos,
                enabled = !state.busy,
            ) { Text("Muat ulang foto") }
        }
        // Tutup keyboard jawaban lalu buka kamera untuk soal ini.
        val onCapture = remember(question) {
            {
                controller.hide()
                selectedId.value = question.id
            }
        }
        // Capture needs loaded photos, no pending photo or local answer writes, and fewer than 3
        // photos for this question, matching the "/3" shown above.
        Button(
            onCapture,
            Modifier.fillMaxWidth(),
            enabled = state.photosLoaded &&
                !state.busy &&
                !state.photoPending &&
                state.localWrites == 0 &&
                state.remaining > 0 &&
                photos.size < 3,
        ) { Text("Ambil foto kamera") }
    }
}

/** Tutup daftar draf lalu minta konfirmasi untuk draf yang dipilih. */
private fun chooseDraft(
    questionId: String,
    draft: AnswerDraft,
    offeredDrafts: MutableState<Map<String, AnswerDraft>?>,
    pendingDraft: MutableState<Pair<String, AnswerDraft>?>,
) {
    offeredDrafts.value = null
    pendingDraft.value = questionId to draft
}

private fun confirmDraft(
    onAnswer: (String, AnswerDraft) -> Unit,
    questionId: String,
    draft: AnswerDraft,
    pendingDraft: MutableState<Pair<String, AnswerDraft>?>,
) {
    // The confirmation is cleared before the answer is applied.
    pendingDraft.value = null
    onAnswer(questionId, draft)
}

/** Tutup dialog lalu jalankan aksinya. */
private fun closeDialogThen(action: () -> Unit, dialogOpen: MutableState<Boolean>) {
    dialogOpen.value = false
    action()
}

private fun onPhotoCaptured(
    onPhoto: (String, ByteArray?, String?) -> Unit,
    questionId: String,
    cameraTarget: MutableState<String?>,
    bytes: ByteArray,
) {
    cameraTarget.value = null
    // A null photo id means a new upload; deletion passes data as null with an id instead.
    onPhoto(questionId, bytes, null)
}

/** Hapus foto: dikirim tanpa data, hanya dengan id foto. */
private fun deletePhoto(
    onPhoto: (String, ByteArray?, String?) -> Unit,
    photo: AnswerPhoto,
    deleteTarget: MutableState<AnswerPhoto?>,
) {
    deleteTarget.value = null
    // Uses the photo's own question, not the question on screen.
    onPhoto(photo.question, null, photo.id)
}

@Composable
private fun TransferCodeConfirmButton(
    onTransfer: (String) -> Unit,
    code: MutableState<String>,
    dialogOpen: MutableState<Boolean>,
) {
    // Only onTransfer is a key; code and dialogOpen are states read at click time, so the latest
    // text is still used.
    val onConfirm = remember(onTransfer) { { submitTransferCode(onTransfer, code, dialogOpen) } }
    // The button is enabled only when the normalized code is non-empty, but the raw entered text
    // is what gets passed on.
    TextButton(
        onConfirm,
        enabled = normalizeTransferCode(code.value).isNotEmpty(),
    ) { Text("Gunakan") }
}

private fun submitTransferCode(
    onTransfer: (String) -> Unit,
    code: MutableState<String>,
    dialogOpen: MutableState<Boolean>,
) {
    // Read the text before clearing it, so the code passed on is what was typed even though the
    // field and dialog are reset first.
    val entered = code.value
    code.value = ""
    dialogOpen.value = false
    onTransfer(entered)
}
