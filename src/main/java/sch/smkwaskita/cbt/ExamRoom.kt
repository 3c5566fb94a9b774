/*
 * Draws the computer-based exam screen and routes the student's actions back to the caller through
 * callbacks. ExamRoom remembers one MutableState holder for each dialog, for the answer being
 * restored and for the typed supervisor code, and passes them with the caller's callbacks to
 * ExamRoomContent. ExamRoomContent draws ExamRoomSurfaceContent and then each dialog over it.
 * ExamRoomSurfaceContent renders from an ExamRoomState snapshot: the receipt if one exists,
 * otherwise the status, protection, blocked and recovery panels, then the current question,
 * navigation and the submit button. Most buttons only set a holder to open a dialog; the dialog's
 * confirm action clears that holder first and then calls the outer callback.
 */
package sch.smkwaskita.cbt

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import sch.smkwaskita.updates.DemoModeNotice

/**
 * Error codes used only on the blocked card, where one of them picks the pill saying server
 * confirmation is delayed instead of the generic session-check pill; the set is consulted only
 * after the recover, locked and local-guard cases fail to match, and a null code is never in it.
 */
private val RETRYABLE_EXAM_CODES = setOf("COMMAND_AUTH_REFRESH_PENDING", "COMMAND_UNAVAILABLE", "COMMAND_TIMEOUT", "COMMAND_DNS_FAILURE", "COMMAND_CONNECT_FAILURE", "COMMAND_NETWORK_FAILURE", "COMMAND_SERVER_UNAVAILABLE", "COMMAND_RESPONSE_INVALID", "COMMAND_HTTP_REJECTED", "STATE_UNAVAILABLE", "CONTENT_UNAVAILABLE", "RECOVERY_UNAVAILABLE", "RATE_LIMITED")

// The ExamRoom composable keeps the screen's UI state and keyboard controller, clears them while the
// screen is shielded, handles the back key and draws the themed content.
@Composable
fun ExamRoom(
    state: ExamRoomState,
    onEdit: (String, AnswerDraft) -> Unit,
    onNavigate: (Int) -> Unit,
    onSubmit: () -> Unit,
    onRetry: () -> Unit,
    onImages: () -> Unit,
    onClose: () -> Unit,
    onRecover: () -> Unit = {},
    onTransfer: (String) -> Unit = {},
    onPhoto: (String, ByteArray?, String?) -> Unit = { _, _, _ -> },
    onRetryPhoto: () -> Unit = {},
    onEvidence: () -> Map<String, AnswerDraft> = { emptyMap() },
    onContinue: () -> Unit = {},
    onLogin: () -> Unit = {},
    modeLabel: String? = null,
    onModeHelp: (() -> Unit)? = null,
    modeNotice: String? = null
) {
    // Remembered so its visibility survives recomposition; it is provided to the whole content
    // tree through LocalAnswerKeyboard and also passed directly to the photo card, the header exit
    // button and SecureExamKeyboard.
    val keyboard = remember { AnswerKeyboardController() }
    // Non-null while the local-evidence dialog is open; it holds the map onEvidence returned at
    // the moment the inspect button was pressed, so the dialog lists that snapshot rather than
    // live drafts.
    val offlineEvidence = remember { mutableStateOf<Map<String, AnswerDraft>?>(null) }
    // Id of the question the camera was opened for; null means no camera is shown.
    val pendingCameraQuestion = remember { mutableStateOf<String?>(null) }
    // Photo waiting for the delete confirmation; null closes that dialog.
    val pendingDeletePhoto = remember { mutableStateOf<AnswerPhoto?>(null) }
    // Question id and draft picked from the local evidence list, held until the student confirms
    // that the draft belongs to that question.
    val restoreCandidate = remember { mutableStateOf<Pair<String, AnswerDraft>?>(null) }
    // Flag and typed text of the supervisor code dialog; the blocked card's "Gunakan kode
    // pengawas" button reuses the same pair.
    val showTransfer = remember { mutableStateOf(false) }
    val transferCode = remember { mutableStateOf("") }
    // One flag per simple dialog: submit summary, back-key info, recovery and exit; each dialog's
    // close lambda resets only its own flag.
    val showSubmitConfirm = remember { mutableStateOf(false) }
    val showBackInfo = remember { mutableStateOf(false) }
    val showRecoverConfirm = remember { mutableStateOf(false) }
    val showExitConfirm = remember { mutableStateOf(false) }
    // Close every open dialog and the answer keyboard whenever the screen becomes shielded.
    LaunchedEffect(state.protectionRevision) {
        // The effect reruns only when protectionRevision changes and resets only if the screen is
        // shielded at that moment, so a revision that ends shielding leaves the holders untouched.
        if (state.shielded) {
            offlineEvidence.value = null
            restoreCandidate.value = null
            pendingCameraQuestion.value = null
            pendingDeletePhoto.value = null
            showTransfer.value = false
            showSubmitConfirm.value = false
            showBackInfo.value = false
            showRecoverConfirm.value = false
            showExitConfirm.value = false
            // Hiding the keyboard here means it stays closed after shielding ends instead of
            // reopening over the question.
            keyboard.hide()
        }
    }

    // Back order: an open answer keyboard closes first; in the Review stage while not shielded the
    // key only opens an info dialog; in any other stage, or while shielded, it calls onClose at
    // once with no exit confirmation. Example: Review stage with the keyboard open, the first
    // press hides the keyboard and the second opens the dialog.
    BackHandler {
        if (keyboard.visible) keyboard.hide() else if (state.stage == ExamStage.Review && !state.shielded) showBackInfo.value = true else onClose()
    }

    WaskitaTheme {
        // Arguments are positional: the remembered exit lambda opens the exit confirmation,
        // onClose fills both the home and the confirmed-exit slots, and onSubmit becomes submit,
        // which runs only from the summary dialog.
        ExamRoomContent(
            keyboard,
            offlineEvidence,
            restoreCandidate,
            showSubmitConfirm,
            showBackInfo,
            showExitConfirm,
            pendingCameraQuestion,
            pendingDeletePhoto,
            showTransfer,
            state,
            remember { { writeExitDialog(showExitConfirm, true) } },
            modeLabel,
            modeNotice,
            onEvidence,
            onClose,
            onRetryPhoto,
            onContinue,
            onLogin,
            onRetry,
            transferCode,
            onEdit,
            onImages,
            onNavigate,
            onSubmit,
            onClose,
            onPhoto,
            onTransfer,
            showRecoverConfirm,
            onRecover,
            onModeHelp,
        )
    }
}

/**
 * Thin get and set wrappers over the holders; a read through them inside a composable still
 * registers a snapshot read, so ExamRoomContent recomposes whenever a dialog flag changes.
 */
private fun readOfflineEvidence(state: MutableState<Map<String, AnswerDraft>?>) = state.value
private fun readCameraQuestion(state: MutableState<String?>) = state.value
private fun readDeletePhoto(state: MutableState<AnswerPhoto?>) = state.value
private fun readPendingPair(state: MutableState<Pair<String, AnswerDraft>?>) = state.value
private fun readTransferOpen(state: MutableState<Boolean>) = state.value
private fun writeTransferOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readCode(state: MutableState<String>) = state.value
private fun readSummaryDialog(state: MutableState<Boolean>) = state.value
private fun writeSummaryDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * readConfirmDialog and writeConfirmDialog serve both the back-info flag and the recovery flag.
 */
private fun readConfirmDialog(state: MutableState<Boolean>) = state.value
private fun writeConfirmDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readExitDialog(state: MutableState<Boolean>) = state.value
private fun writeExitDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun writeOfflineEvidence(state: MutableState<Map<String, AnswerDraft>?>, value: Map<String, AnswerDraft>?) { state.value = value }
private fun writePendingPair(state: MutableState<Pair<String, AnswerDraft>?>, value: Pair<String, AnswerDraft>?) { state.value = value }
private fun writeCameraQuestion(state: MutableState<String?>, value: String?) { state.value = value }
private fun writeDeletePhoto(state: MutableState<AnswerPhoto?>, value: AnswerPhoto?) { state.value = value }
private fun writeCode(state: MutableState<String>, value: String) { state.value = value }

// Closes the answer keyboard first; while the exam is still open, a dialog is shown instead of leaving.
private fun onSubmitClicked(
    controller: AnswerKeyboardController,
    state: ExamRoomState,
    submitting: () -> Unit,
    confirmDialog: MutableState<Boolean>,
) {
    when {
        controller.visible -> controller.hide()
        state.receipt == null && state.questions.isNotEmpty() -> writeConfirmDialog(confirmDialog, true)
        else -> submitting()
    }
}

/**
 * Provides the keyboard, draws the surface, then composes each dialog after it inside one Box,
 * each only while its holder is set. The surface's semantics are cleared whenever any holder is
 * set, so assistive services reach only the dialogs.
 */
@Composable
internal fun ExamRoomContent(
    keyboard: AnswerKeyboardController,
    offlineEvidence: MutableState<Map<String, AnswerDraft>?>,
    restoreCandidate: MutableState<Pair<String, AnswerDraft>?>,
    showSubmitConfirm: MutableState<Boolean>,
    showBackInfo: MutableState<Boolean>,
    showExitConfirm: MutableState<Boolean>,
    pendingCameraQuestion: MutableState<String?>,
    pendingDeletePhoto: MutableState<AnswerPhoto?>,
    showTransfer: MutableState<Boolean>,
    state: ExamRoomState,
    onExit: () -> Unit,
    modeLabel: String?,
    modeNotice: String?,
    onEvidence: () -> Map<String, AnswerDraft>,
    onHome: () -> Unit,
    onRetryPhoto: () -> Unit,
    onContinue: () -> Unit,
    onLogin: () -> Unit,
    onRetry: () -> Unit,
    transferCode: MutableState<String>,
    onEdit: (String, AnswerDraft) -> Unit,
    onImages: () -> Unit,
    onNavigate: (Int) -> Unit,
    submit: () -> Unit,
    exit: () -> Unit,
    onPhotoChange: (String, ByteArray?, String?) -> Unit,
    onTransfer: (String) -> Unit,
    showRecoverConfirm: MutableState<Boolean>,
    recover: () -> Unit,
    onModeHelp: (() -> Unit)?,
) {
    // Every composable below can reach the same controller through LocalAnswerKeyboard without a
    // parameter.
    CompositionLocalProvider(LocalAnswerKeyboard provides keyboard) {
        Box(Modifier.fillMaxSize()) {
            // While any dialog is open, the exam content underneath is hidden from accessibility services.
            val dialogOpen = readOfflineEvidence(offlineEvidence) != null || readPendingPair(restoreCandidate) != null
                || readSummaryDialog(showSubmitConfirm) || readConfirmDialog(showBackInfo) || readExitDialog(showExitConfirm)
                || readCameraQuestion(pendingCameraQuestion) != null || readDeletePhoto(pendingDeletePhoto) != null || readTransferOpen(showTransfer)
                || readConfirmDialog(showRecoverConfirm)
            // The camera and the code dialog count as open dialogs too; an empty
            // clearAndSetSemantics block also removes the click actions of the buttons underneath
            // from the accessibility tree.
            Surface(
                Modifier.fillMaxSize().then(if (dialogOpen) Modifier.clearAndSetSemantics {} else Modifier),
                color = MaterialTheme.colorScheme.background,
            ) {
                // Arguments are positional: modeNotice arrives as receiptNotice, onEvidence as
                // onInspectLocal, onRetryPhoto as onCheckPhoto, onContinue as onResume, onRetry as
                // onRecheck, and the code flag and text as showRecoveryCode and recoveryCode, so
                // reordering either side needs the other checked.
                ExamRoomSurfaceContent(
                    state, keyboard, onExit, modeLabel, modeNotice, onEvidence, onHome, onRetryPhoto,
                    offlineEvidence, onContinue, onLogin, onRetry, showRecoverConfirm, transferCode, showTransfer, onEdit,
                    onImages, onNavigate, pendingDeletePhoto, pendingCameraQuestion, showSubmitConfirm, onModeHelp,
                )
            }
            // Local evidence dialog, listing the map captured when "Periksa simpanan jawaban" was
            // pressed; its only button closes it without changing any answer.
            readOfflineEvidence(offlineEvidence)?.let { snapshot ->
                val close = remember { { writeOfflineEvidence(offlineEvidence, null) } }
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
                            // Entries follow the map's iteration order and are matched to
                            // questions by id. Example: an id found at position 4 is titled "Soal
                            // 5"; an id absent from the current questions shows its raw id and
                            // gets no reuse button.
                            snapshot.forEach { (questionId, draft) ->
                                val index = state.questions.indexOfFirst { it.id == questionId }
                                Text(if (index >= 0) "Soal ${index + 1}" else "ID soal $questionId", fontWeight = FontWeight.Bold)
                                // A draft with text shows the text; otherwise its selected option
                                // ids, sorted and comma-joined so the same set always prints the
                                // same way; an empty selection prints "Kosong".
                                Text(
                                    if (draft.text.isNotEmpty()) draft.text
                                    else "ID pilihan: ${draft.selected.sorted().joinToString(", ").ifEmpty { "Kosong" }}",
                                )
                                // Reuse is offered only while answering is still possible: the
                                // question exists, the exam is neither blocked nor shielded, there
                                // is no receipt, and time remains.
                                if (index >= 0 && !state.blocked && !state.shielded && state.receipt == null && state.remaining > 0L) {
                                    // chooseDraft closes this list and opens the restore
                                    // confirmation, so a listed draft is never written without
                                    // that second dialog; keyed on id and draft so each row keeps
                                    // its own lambda.
                                    val reuse = remember(questionId, draft) { { chooseDraft(questionId, draft, offlineEvidence, restoreCandidate) } }
                                    OutlinedButton(reuse) { Text("Gunakan kembali untuk soal ${index + 1}") }
                                }
                            }
                        }
                    },
                )
            }
            // Restore confirmation for the candidate picked from the evidence list.
            readPendingPair(restoreCandidate)?.let { (questionId, draft) ->
                val close = remember { { writePendingPair(restoreCandidate, null) } }
                ExamAlertDialog(
                    close,
                    {
                        // Re-evaluated on every recomposition while the dialog is open, because
                        // the exam may become shielded, blocked, submitted or out of time after
                        // the pick; the save button then disables while "Periksa lagi" still
                        // closes.
                        val unavailable = state.shielded || state.receipt != null || state.blocked || state.remaining <= 0L
                        // confirmDraft clears the candidate before handing the draft to onEdit,
                        // the same callback that normal edits from QuestionCard go through.
                        val confirm = remember(onEdit, questionId, draft) { { confirmDraft(onEdit, questionId, draft, restoreCandidate) } }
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
            // Submit summary, opened by the "Kumpulkan ujian" button; only its confirm button
            // calls submit.
            if (readSummaryDialog(showSubmitConfirm)) {
                val close = remember { { writeSummaryDialog(showSubmitConfirm, false) } }
                ExamAlertDialog(
                    close,
                    {
                        // closeDialogThen resets the flag before calling submit, so the dialog is
                        // already closed when submission starts.
                        val submitNow = remember(submit) { { closeDialogThen(submit, showSubmitConfirm) } }
                        TextButton(submitNow) {
                            Text("Kumpulkan")
                        }
                    },
                    { Text("Sebelum mengumpulkan") },
                    {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // A question counts when its draft has non-blank text, any selection,
                            // or any attached photo. Example: 10 questions, 5 with text, 2 with
                            // selections and 1 with only a photo gives 8; text of only spaces does
                            // not count.
                            val answered = state.questions.count { question ->
                                val draft = state.drafts[question.id]
                                draft?.text?.isNotBlank() == true || draft?.selected?.isNotEmpty() == true ||
                                    state.answerPhotos.any { it.question == question.id }
                            }
                            CbtDataRow("Terisi di HP", "$answered dari ${state.questions.size} soal", "check")
                            // Server-side totals from the last status, which can differ from the
                            // local count; the row is absent while status is null.
                            state.status?.let { CbtDataRow("Terakhir diterima server", "${it.answered} dari ${it.total} soal", "check") }
                            // pending counts answers the server has not yet confirmed; the warning
                            // tells the student submission tries to send them first.
                            if (state.pending > 0) {
                                CbtNotice(
                                    "${state.pending} soal belum dikonfirmasi server. Saat mengumpulkan, aplikasi akan mencoba mengirimnya terlebih dahulu; jangan keluar sebelum bukti pengumpulan tampil.",
                                    tone = NoticeTone.Warning,
                                )
                            }
                            // Never negative, since answered counts a subset of questions.
                            // Example: 10 questions with 8 answered prints 2.
                            CbtDataRow("Belum diisi", "${state.questions.size - answered} soal", "book")
                            // Counted over every draft, including drafts whose id matches no
                            // current question.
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
            // Opened only by the back key in the Review stage; its single button just closes it.
            if (readConfirmDialog(showBackInfo)) {
                val close = remember { { writeConfirmDialog(showBackInfo, false) } }
                ExamAlertDialog(
                    close,
                    { TextButton(close) { Text("Mengerti") } },
                    { Text("Ujian belum selesai") },
                    { Text("Gunakan tombol Keluar untuk melanjutkan nanti, atau kumpulkan jawaban jika sudah selesai.") },
                )
            }
            // Exit confirmation, opened by the header's "Keluar" button after it hides the
            // keyboard.
            if (readExitDialog(showExitConfirm)) {
                val close = remember { { writeExitDialog(showExitConfirm, false) } }
                ExamAlertDialog(
                    close,
                    {
                        // Clears the flag, then calls exit, which is the screen's onClose.
                        val exitConfirmed = remember(exit) { { closeDialogThen(exit, showExitConfirm) } }
                        TextButton(exitConfirmed) {
                            Text("Keluar & lanjutkan nanti")
                        }
                    },
                    { Text("Selesai untuk saat ini?") },
                    { Text("Waktu tetap berjalan di server. Anda bisa masuk lagi dari seragam Anda untuk melanjutkan sebelum guru menutup ujian.") },
                    { TextButton(close) { Text("Kembali ke ujian") } },
                )
            }
            // Recovery confirmation, opened by either "Pulihkan ujian" button.
            if (readConfirmDialog(showRecoverConfirm)) {
                val close = remember { { writeConfirmDialog(showRecoverConfirm, false) } }
                ExamAlertDialog(
                    close,
                    {
                        // Clears the flag, then calls recover, which is the screen's onRecover.
                        val recoverNow = remember(recover) { { closeDialogThen(recover, showRecoverConfirm) } }
                        TextButton(recoverNow, content = ComposableSingletonsExamRoom.recoverExamText)
                    },
                    ComposableSingletonsExamRoom.reloadFromServerTitle,
                    ComposableSingletonsExamRoom.reloadFromServerMessage,
                    { TextButton(close, content = ComposableSingletonsExamRoom.cancelRecoveryText) },
                )
            }
            // takeIf hides the camera while shielded, blocked or submitted without clearing the
            // pending id; shielding clears it through the protection effect, but if blocking ends
            // with the id still set the camera is composed again.
            readCameraQuestion(pendingCameraQuestion)?.takeIf { !state.shielded && !state.blocked && state.receipt == null }?.let { questionId ->
                val close = remember { { writeCameraQuestion(pendingCameraQuestion, null) } }
                // Keyed on callback and question so a captured frame is always filed under the
                // question the camera was opened for.
                val photoCaptured = remember(onPhotoChange, questionId) {
                        { bytes: ByteArray -> onPhotoCaptured(onPhotoChange, questionId, pendingCameraQuestion, bytes) }
                    }
                AnswerCamera(close, photoCaptured)
            }
            // Delete confirmation for the photo picked on the photo card; "Selesai" closes it and
            // keeps the photo.
            readDeletePhoto(pendingDeletePhoto)?.let { image ->
                val close = remember { { writeDeletePhoto(pendingDeletePhoto, null) } }
                ExamAlertDialog(
                    close,
                    {
                        // deletePhoto clears the target before sending the removal, so the dialog
                        // closes at once.
                        val remove = remember(onPhotoChange, image) { { deletePhoto(onPhotoChange, image, pendingDeletePhoto) } }
                        TextButton(remove) {
                            Text("Hapus lampiran", color = MaterialTheme.colorScheme.error)
                        }
                    },
                    { Text("Gambar terlampir") },
                    { Text("Hapus lampiran ini dari jawaban?") },
                    { TextButton(close) { Text("Selesai") } },
                )
            }
            // Supervisor code dialog, opened from the blocked card.
            if (readTransferOpen(showTransfer)) {
                // Closing also empties the code, so the next opening starts blank.
                val close = remember {
                    { writeTransferOpen(showTransfer, false); writeCode(transferCode, "") }
                }
                ExamAlertDialog(
                    close,
                    {
                        TransferCodeConfirmButton(onTransfer, transferCode, showTransfer)
                    },
                    { Text("Pindai QR pengawas") },
                    {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Text("Masukkan kode 8 karakter (contoh ABCD-2345) dari pengawas untuk akun dan sesi ini. Jawaban dimuat dari server; perubahan lokal lama disimpan terpisah dan waktu tetap berjalan.")
                            val scanCode = readCode(transferCode)
                            // An edit longer than 48 characters is dropped whole rather than
                            // truncated: pasting 60 characters keeps the previous text.
                            val codeChanged = remember { { value: String -> if (value.length <= 48) writeCode(transferCode, value) } }
                            OutlinedTextField(scanCode, codeChanged, label = { Text("Kode sesi") })
                        }
                    },
                    { TextButton(close) { Text("Batal") } },
                )
            }
        }
    }
}

/**
 * Rows for the "Status jawaban" panel: the local count labelled as an estimate, the server count
 * when a status exists, and a warning while answers wait for server confirmation.
 */
@Composable
private fun ColumnScope.ExamStatusRows(answered: Int, state: ExamRoomState) {
    CbtDataRow("Terisi di HP (perkiraan)", "$answered dari ${state.questions.size} soal", "book")
    state.status?.let { CbtDataRow("Terakhir diterima server", "${it.answered} dari ${it.total} soal", "check") }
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
    // The id comes from the question the card was composed for, not from state.index at call time,
    // so an edit cannot land on another question after navigation.
    onAnswer(question.id, draft)
}

/**
 * No clamping here; the buttons are disabled at the ends. The lambda is remembered with state as a
 * key, so it is rebuilt for each new state and reads the current index. Example: index 3 navigates
 * to 2.
 */
private fun goPrevious(onNavigate: (Int) -> Unit, state: ExamRoomState) {
    onNavigate(state.index - 1)
}

/**
 * Mirror of goPrevious; the "Berikutnya" button is disabled at lastIndex, so the target never
 * passes the last question.
 */
private fun goNext(onNavigate: (Int) -> Unit, state: ExamRoomState) {
    onNavigate(state.index + 1)
}

/**
 * Photo answers for one essay question, capped at three: each stored photo with its bitmap and a
 * delete button, an optional reload button, then the capture button. Deleting and capturing only
 * set the shared holders; the dialogs and the camera are drawn by ExamRoomContent.
 */
@Composable
private fun ColumnScope.AnswerPhotoCard(
    state: ExamRoomState,
    onReloadPhotos: () -> Unit,
    question: NativeQuestion,
    photoTarget: MutableState<AnswerPhoto?>,
    controller: AnswerKeyboardController,
    cameraTarget: MutableState<String?>,
) {
    // Filtered by question id; the count drives both the "n/3" title and the capture limit.
    val photos = state.answerPhotos.filter { it.question == question.id }
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Foto jawaban (${photos.size}/3)", style = MaterialTheme.typography.titleMedium)
        Text(
            "Boleh menjawab dengan teks, foto tulisan di kertas, atau keduanya. Ambil langsung dari kamera; maksimal 2 MB per foto.",
            style = MaterialTheme.typography.bodySmall,
        )
        photos.forEach { photo ->
            state.photoImages[photo.id]?.let {
                // Drawn only when a decoded bitmap for this photo id is in photoImages; otherwise
                // only the stored label shows.
                Image(
                    it.asImageBitmap(),
                    "Foto jawaban tersimpan",
                    Modifier.fillMaxWidth().heightIn(max = 320.dp),
                )
            }
            Text("Tersimpan di server", color = Waskita.green, style = MaterialTheme.typography.labelSmall)
            // Pilih foto yang akan dihapus; konfirmasinya ditampilkan terpisah.
            val onDelete = remember(photo) { { photoTarget.value = photo } }
            // Disabled while busy, while a photo change is still pending, or once no time remains.
            OutlinedButton(
                onDelete,
                enabled = !state.busy && !state.photoPending && state.remaining > 0,
            ) { Text("Hapus foto") }
        }
        state.photoMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        // Shown when photos have not loaded or a photo message exists, and never while a photo
        // change is pending.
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
                cameraTarget.value = question.id
            }
        }
        // Example: two photos loaded, not busy, nothing pending, no local writes and time left
        // gives enabled; a third photo makes the count 3 and disables it.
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
    // Closing the list before setting the candidate leaves only the confirmation dialog open.
    offeredDrafts.value = null
    pendingDraft.value = questionId to draft
}

private fun confirmDraft(
    onAnswer: (String, AnswerDraft) -> Unit,
    questionId: String,
    draft: AnswerDraft,
    pendingDraft: MutableState<Pair<String, AnswerDraft>?>,
) {
    // The candidate is cleared first, so the dialog closes even though onAnswer triggers further
    // state changes.
    pendingDraft.value = null
    onAnswer(questionId, draft)
}

/** Tutup dialog lalu jalankan aksinya. */
private fun closeDialogThen(action: () -> Unit, dialogOpen: MutableState<Boolean>) {
    // Shared by the submit, exit and recovery dialogs so each closes before its action runs.
    dialogOpen.value = false
    action()
}

private fun onPhotoCaptured(
    onPhoto: (String, ByteArray?, String?) -> Unit,
    questionId: String,
    cameraTarget: MutableState<String?>,
    bytes: ByteArray,
) {
    // Clearing the target first removes the camera as soon as a frame is delivered.
    cameraTarget.value = null
    onPhoto(questionId, bytes, null)
}

/** Hapus foto: dikirim tanpa data, hanya dengan id foto. */
private fun deletePhoto(
    onPhoto: (String, ByteArray?, String?) -> Unit,
    photo: AnswerPhoto,
    deleteTarget: MutableState<AnswerPhoto?>,
) {
    deleteTarget.value = null
    // Uses the photo's own question id; a capture and a removal differ only in which of bytes and
    // photo id is null.
    onPhoto(photo.question, null, photo.id)
}

@Composable
private fun TransferCodeConfirmButton(
    onTransfer: (String) -> Unit,
    code: MutableState<String>,
    dialogOpen: MutableState<Boolean>,
) {
    // Remembered per onTransfer; the lambda reads code.value when clicked, so it always sends the
    // latest text, while enabled is recomputed on each recomposition.
    val onConfirm = remember(onTransfer) { { submitTransferCode(onTransfer, code, dialogOpen) } }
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
    // The raw text is sent, not the normalized form; normalizeTransferCode only decides whether
    // the button is enabled. Code and flag are cleared before onTransfer runs.
    val entered = code.value
    code.value = ""
    dialogOpen.value = false
    onTransfer(entered)
}

/*
 * Body of the exam room: header, timer, receipt, protection and recovery
 * notices, the current question, navigation and the exam keyboard.
 */
@Composable
private fun ExamRoomSurfaceContent(
    state: ExamRoomState,
    controller: AnswerKeyboardController,
    onExit: (() -> Unit)?,
    modeLabel: String?,
    receiptNotice: String?,
    onInspectLocal: () -> Map<String, AnswerDraft>,
    onHome: () -> Unit,
    onCheckPhoto: () -> Unit,
    offlineEvidence: MutableState<Map<String, AnswerDraft>?>,
    onResume: () -> Unit,
    onLogin: () -> Unit,
    onRecheck: () -> Unit,
    confirmRecover: MutableState<Boolean>,
    recoveryCode: MutableState<String>,
    showRecoveryCode: MutableState<Boolean>,
    onAnswer: (String, AnswerDraft) -> Unit,
    onImages: () -> Unit,
    onNavigate: (Int) -> Unit,
    pendingDeletePhoto: MutableState<AnswerPhoto?>,
    pendingCameraQuestion: MutableState<String?>,
    confirmSubmit: MutableState<Boolean>,
    onModeHelp: (() -> Unit)?,
) {
    // On wide screens the content is centred within a 1000dp column.
    Column(
        modifier = Modifier
            .safeDrawingPadding()
            .padding(horizontal = ((LocalConfiguration.current.screenWidthDp - 1000).coerceAtLeast(0) / 2).dp),
    ) {
        // With the centring above, a 1200dp-wide screen gets 100dp of padding on each side and any
        // screen 1000dp wide or narrower gets none.
        DemoModeNotice()
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The brand is drawn only on screens at least 500dp tall.
            if (LocalConfiguration.current.screenHeightDp >= 500) WaskitaBrand()
            // The header with the mode badge and exit button disappears once a receipt exists.
            if (state.receipt == null && onExit != null) {
                // Example: a 340dp-wide screen, or a font scale of 1.3, stacks the badge above a
                // right-aligned exit button instead of one row.
                val compact = LocalConfiguration.current.screenWidthDp < 360 || LocalDensity.current.fontScale > 1.15f
                val modeBadge: @Composable () -> Unit = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CbtIcon("lock", modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(modeLabel ?: "Mode ujian", color = Waskita.muted, style = MaterialTheme.typography.labelSmall)
                        onModeHelp?.let { TextButton(it, content = ComposableSingletonsExamRoom.supervisorHelpText) }
                    }
                }
                // The exit button hides the answer keyboard before onExit, which opens the exit
                // confirmation.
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
            // The timer bar needs a server status and is hidden after submission.
            if (state.receipt == null && state.status != null) {
                Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = Waskita.navy) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("SISA WAKTU", color = Color(0xFFD6E1FF), style = MaterialTheme.typography.labelSmall)
                            Text(
                                if (state.questions.isEmpty()) "Memuat soal" else "${state.index + 1} / ${state.questions.size} soal",
                                color = Color.White,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // remaining is in seconds: 3725 prints 01:02:05; at 300 or less the digits
                        // turn light red, so 299 shows 00:04:59 in red.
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
            // securityUsed is in milliseconds and integer-divided for display: 35500 prints
            // "35/60"; from 45000 the line turns error-coloured and urges an immediate return.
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
                // Parsed once per receipt string; getInt and getString throw JSONException if a
                // key is missing or of the wrong type.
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
                        // submitted_at is passed to schedule for display.
                        Text("Dikumpulkan: ${schedule(receipt.getString("submitted_at"))}")
                        if (state.status?.status == "invalidated") {
                            Text("Status ujian dibatalkan. Konfirmasikan kepada pengawas.")
                        }
                    }
                }
                // Warns that local leftovers are not covered by the receipt; the inspect button
                // appears only for answer drafts, while a photo-only leftover gets text guidance
                // instead.
                if (state.pending > 0 || state.archivedAnswers > 0 || state.photoPending) {
                    CbtNotice(
                        "Masih ada simpanan lokal untuk diperiksa" +
                            (if (state.photoPending) ", termasuk perubahan foto" else "") +
                            ". Bukti di atas hanya mencakup jawaban yang diterima server; simpanan lokal tidak otomatis menambah nilai.",
                        tone = NoticeTone.Warning,
                    )
                    if (state.pending > 0 || state.archivedAnswers > 0) {
                        // onInspectLocal runs at click time and its result opens the evidence
                        // dialog.
                        OutlinedButton(
                            onClick = remember(onInspectLocal) { { offlineEvidence.value = onInspectLocal() } },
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
                // First match wins: pending 3 with localWrites 1 shows the saving message, because
                // local writes are checked before pending answers. The second argument is true
                // only when everything is confirmed and nothing is pending.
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
                // Same answered rule as the submit summary dialog.
                if (state.status != null && state.questions.isNotEmpty()) {
                    val answered = state.questions.count { question ->
                        val draft = state.drafts[question.id]
                        draft?.text?.isNotBlank() == true ||
                            draft?.selected?.isNotEmpty() == true ||
                            state.answerPhotos.any { it.question == question.id }
                    }
                    CbtPanel("Status jawaban", "check") { ExamStatusRows(answered, state) }
                }
                // Shown only when remaining is exactly zero and a status exists.
                if (state.status != null && state.remaining == 0L) {
                    CbtNotice(
                        "Waktu pengerjaan habis. Pengumpulan otomatis hanya mencakup jawaban yang diterima server. Simpanan lokal tetap dipertahankan untuk pemeriksaan; tunggu bukti pengumpulan atau tekan Periksa kembali.",
                        tone = NoticeTone.Warning,
                    )
                }
                if (state.archivedAnswers > 0) {
                    CbtNotice("${state.archivedAnswers} jawaban lokal sebelum pemulihan disimpan terpisah di HP untuk pemeriksaan. Belum dihitung sebagai jawaban server; tidak dikirim otomatis.")
                }
                if (state.archivedAnswers > 0) {
                    // Disabled while busy or shielded, unlike the receipt-screen inspect button.
                    TextButton(
                        onClick = remember(onInspectLocal) { { offlineEvidence.value = onInspectLocal() } },
                        enabled = !state.busy && !state.shielded,
                    ) { Text("Periksa simpanan jawaban") }
                }
                if (state.photoPending) {
                    // A photo message, when present, replaces the default text.
                    CbtNotice(state.photoMessage ?: "Foto menunggu konfirmasi server. Anda dapat mengerjakan soal lain; pengumpulan menunggu unggahan selesai.")
                    // Disabled during the retry countdown, whose seconds appear in the label.
                    OutlinedButton(
                        onClick = onCheckPhoto,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.busy && state.photoRetryIn == 0,
                    ) {
                        Text(if (state.photoRetryIn > 0) "Periksa foto (${state.photoRetryIn} detik)" else "Periksa foto")
                    }
                }
                // The shielded card appears only when not blocked; the blocked card takes
                // precedence.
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
                            // Resuming needs a safe environment, no protection check or busy work,
                            // no local writes, and an elapsed retry countdown.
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
                            // First match wins: recovery permission, supervisor lock, device-side
                            // guard, a retryable error code, else the generic check. Example:
                            // RATE_LIMITED with none of the first three shows the
                            // delayed-confirmation pill.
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
                            // busy is checked first, so an expired session being recovered still
                            // shows the processing headline.
                            Text(
                                when {
                                    state.busy -> "Memproses pemulihan sesi"
                                    state.status?.expired == true -> "Waktu pengerjaan berakhir"
                                    state.canRecover -> "Ujian siap dipulihkan"
                                    else -> "Ujian belum dapat dilanjutkan"
                                },
                                style = MaterialTheme.typography.headlineSmall,
                            )
                            // A server message overrides both defaults; the device-guard default
                            // applies only when the supervisor has not locked the session.
                            Text(
                                state.message ?: if (state.localGuardPending && state.status?.locked != true) {
                                    "Aplikasi menahan sesi di HP sambil memeriksa pengamanan. Status ini belum tentu tercatat di halaman pengawas. Jangan hapus data aplikasi; minta pengawas memeriksa aktivitas dan coba lagi."
                                } else {
                                    "Hubungi pengawas untuk memeriksa sesi Anda. Waktu ujian tetap berjalan."
                                },
                                color = Waskita.muted,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // Adds the device-guard note only when a custom message has replaced
                            // the default text that already says it.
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
                            // Prints the code, then " · " and the reference when one exists.
                            state.errorCode?.let { code ->
                                Text(
                                    "Referensi: $code" + (state.errorReference?.let { " · $it" } ?: ""),
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                            // LOGIN_REQUIRED replaces the recheck button with a login button.
                            if (state.errorCode == "LOGIN_REQUIRED") {
                                Button(onClick = onLogin, modifier = Modifier.fillMaxWidth(), enabled = !state.busy) { Text("Masuk kembali") }
                            } else {
                                OutlinedButton(
                                    onClick = onRecheck,
                                    modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
                                    enabled = !state.busy && state.retryIn == 0,
                                ) {
                                    // Without a status the session never started, so the label
                                    // points back to the start check.
                                    Text(if (state.status == null) "Kembali / periksa proses mulai" else "Periksa kembali")
                                }
                            }
                            if (state.status == null) {
                                TextButton(onClick = onHome, modifier = Modifier.fillMaxWidth(), enabled = !state.busy) { Text("Kembali ke beranda") }
                            }
                            // Only opens the recovery confirmation; disabled while local writes
                            // are running.
                            if (state.canRecover) {
                                Button(
                                    onClick = remember { { confirmRecover.value = true } },
                                    modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
                                    enabled = !state.busy && state.localWrites == 0,
                                ) { Text("Pulihkan ujian") }
                            }
                            // For these codes the supervisor code dialog opens with an emptied
                            // code, sharing the holders of ExamRoomContent's code dialog.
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
                    // Outside the blocked card a message shows as a warning with its own recheck
                    // button, gated by the retry countdown.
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
                // getOrNull means an index out of range shows no question, navigation or submit
                // button.
                if (!state.blocked && !state.shielded) {
                    state.questions.getOrNull(state.index)?.let { question ->
                        key(question.id) {
                            // Wrapped in key(question.id) so remembered state inside the card
                            // starts fresh per question; answering is allowed only when not
                            // blocked, not sending the final submission, and with time left.
                            QuestionCard(
                                question,
                                state.index + 1,
                                state.questions.size,
                                state.drafts[question.id] ?: AnswerDraft(),
                                !state.blocked && !state.sendingFinal && state.remaining > 0L,
                                remember(onAnswer, question) { { draft: AnswerDraft -> onAnswerChange(onAnswer, question, draft) } },
                                state.images,
                                remember(onImages) { { _: String -> onImages() } },
                            )
                        }
                        // Only essay questions get the photo card.
                        if (question.type == "essay") {
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(24.dp),
                                colors = CardDefaults.cardColors(containerColor = Color.White),
                            ) {
                                AnswerPhotoCard(state, onCheckPhoto, question, pendingDeletePhoto, controller, pendingCameraQuestion)
                            }
                        }
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            // Disabled on the first question.
                            OutlinedButton(
                                onClick = remember(onNavigate, state) { { goPrevious(onNavigate, state) } },
                                enabled = state.index > 0,
                            ) { Text("Sebelumnya") }
                            Button(
                                onClick = remember(onNavigate, state) { { goNext(onNavigate, state) } },
                                enabled = state.index < state.questions.lastIndex,
                            ) { Text("Berikutnya") }
                        }
                        // Navigator over all questions, using the same onNavigate as the arrow
                        // buttons.
                        QuestionNavigator(state, onNavigate)
                        // Opens the summary dialog only; disabled while busy, with a pending
                        // photo, when blocked, during local writes, or with no time left.
                        Button(
                            onClick = remember { { confirmSubmit.value = true } },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                            enabled = !state.busy && !state.photoPending && !state.blocked &&
                                state.localWrites == 0 && state.remaining > 0L,
                        ) { Text("Kumpulkan ujian") }
                    }
                }
                // Fallback exit when no questions loaded and nothing is in progress.
                if (state.questions.isEmpty() && !state.busy) {
                    OutlinedButton(onClick = onHome, modifier = Modifier.fillMaxWidth()) { Text("Kembali ke beranda") }
                }
            }
        }
        // Drawn below the scrolling column, only for an essay question while the keyboard is
        // visible, not shielded or blocked, and before any receipt.
        if (controller.visible && !state.shielded && !state.blocked && state.receipt == null &&
            state.questions.getOrNull(state.index)?.type == "essay"
        ) {
            // Input is disabled during the final send or once time runs out.
            SecureExamKeyboard(controller, !state.sendingFinal && state.remaining > 0L)
        }
    }
}
