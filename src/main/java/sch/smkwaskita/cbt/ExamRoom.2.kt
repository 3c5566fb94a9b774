package sch.smkwaskita.cbt

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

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
    // The controller and the flags below use remember, not rememberSaveable, so they are lost on
    // configuration change and start closed again.
    val keyboard = remember { AnswerKeyboardController() }
    // Null means the offline evidence dialog is hidden. A map, even an empty one, means it is
    // shown.
    var offlineEvidence by remember { mutableStateOf<Map<String, AnswerDraft>?>(null) }
    var pendingCameraQuestion by remember { mutableStateOf<String?>(null) }
    var pendingDeletePhoto by remember { mutableStateOf<AnswerPhoto?>(null) }
    // Null means no restore prompt is pending.
    var restoreCandidate by remember { mutableStateOf<Pair<String, AnswerDraft>?>(null) }
    var showTransfer by remember { mutableStateOf(false) }
    var typedMode by remember { mutableStateOf("") }
    var showSubmitConfirm by remember { mutableStateOf(false) }
    var showBackInfo by remember { mutableStateOf(false) }
    var showRecoverConfirm by remember { mutableStateOf(false) }
    // Close every open dialog and the answer keyboard whenever the screen becomes shielded.
    LaunchedEffect(state.protectionRevision) {
        // The effect restarts only when protectionRevision changes, not when shielded alone flips.
        // A revision that leaves the screen unshielded clears nothing, so dialogs open before it
        // stay open.
        if (state.shielded) {
            offlineEvidence = null
            restoreCandidate = null
            pendingCameraQuestion = null
            pendingDeletePhoto = null
            showTransfer = false
            showSubmitConfirm = false
            showBackInfo = false
            showRecoverConfirm = false
            keyboard.hide()
        }
    }

    BackHandler {
        // Back is handled in priority order: an open answer keyboard is hidden first. In the
        // review stage, while not shielded, an info dialog opens instead of leaving. In every
        // other case, including review while shielded, the screen closes.
        if (keyboard.enabled) keyboard.hide() else if (state.stage == ExamStage.Review && !state.shielded) showBackInfo = true else onClose()
    }

    WaskitaTheme {
        ExamRoomContent(
            keyboard,
            offlineEvidence,
            restoreCandidate,
            pendingCameraQuestion,
            pendingDeletePhoto,
            typedMode,
            showTransfer,
            showSubmitConfirm,
            showBackInfo,
            showRecoverConfirm,
            state,
            onEdit,
            onNavigate,
            onSubmit,
            onRetry,
            onImages,
            onClose,
            onRecover,
            onTransfer,
            onPhoto,
            onRetryPhoto,
            onEvidence,
            onContinue,
            onLogin,
            modeLabel,
            onModeHelp,
            modeNotice
        )
    }
}

@Composable
private fun ExamRoomContent(
    keyboard: AnswerKeyboardController,
    offlineEvidence: Map<String, AnswerDraft>?,
    restoreCandidate: Pair<String, AnswerDraft>?,
    pendingCameraQuestion: String?,
    pendingDeletePhoto: AnswerPhoto?,
    typedMode: String,
    showTransfer: Boolean,
    showSubmitConfirm: Boolean,
    showBackInfo: Boolean,
    showRecoverConfirm: Boolean,
    state: ExamRoomState,
    onEdit: (String, AnswerDraft) -> Unit,
    onNavigate: (Int) -> Unit,
    onSubmit: () -> Unit,
    onRetry: () -> Unit,
    onImages: () -> Unit,
    onClose: () -> Unit,
    onRecover: () -> Unit,
    onTransfer: (String) -> Unit,
    onPhoto: (String, ByteArray?, String?) -> Unit,
    onRetryPhoto: () -> Unit,
    onEvidence: () -> Map<String, AnswerDraft>,
    onContinue: () -> Unit,
    onLogin: () -> Unit,
    modeLabel: String?,
    onModeHelp: (() -> Unit)?,
    modeNotice: String?
) {
}
