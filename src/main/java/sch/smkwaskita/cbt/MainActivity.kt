/*
 * Hosts a school exam app as one activity. It joins a login model, an exam-room model and an
 * update model with an exam-mode controller and a window-protection helper, and renders one of
 * three things: a recovery screen for exam mode, the login and exam-list screens, or the exam
 * room. Lifecycle, focus, multi-window and screen-off callbacks are forwarded to the protection
 * helper and the room so they know when the exam is left. Starting an exam runs beginExam, then
 * camera permission, then finishCameraEntry, then the exam-mode request callback, then room.open;
 * finishModeRequest aborts the entry when the controller ends with a notice. A saved-work recovery
 * check gates both update installation and the start of a new exam, and LoginScreen draws the
 * sign-in, list and detail views from the login state.
 */
package sch.smkwaskita.cbt

import android.Manifest
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import sch.smkwaskita.updates.DeviceInfo
import sch.smkwaskita.updates.NotificationSession
import sch.smkwaskita.updates.requestNotificationPanel
import sch.smkwaskita.updates.UpdateGate
import sch.smkwaskita.updates.UpdateModel
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.ui.Alignment
import org.json.JSONObject
import sch.smkwaskita.updates.DemoModeNotice
import sch.smkwaskita.updates.NotificationButton
import sch.smkwaskita.updates.SchoolEventBackdrop

class MainActivity : ComponentActivity() {
    /**
     * Delegated view models outlive configuration changes, so login, room and update state survive
     * rotation while the activity itself is recreated.
     */
    internal val model: LoginViewModel by viewModels()
    internal val room: ExamRoomModel by viewModels()
    private val updater: UpdateModel by viewModels()
    // Result launchers have to be registered before the activity is STARTED.
    private val cameraPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // The granted result is never read, so a denial still lets the entry continue to the
            // exam-mode request.
            cameraPermissionReturned = true
            // finishCameraEntry needs window focus and RESUMED, so run it after the return settles.
            window.decorView.post { finishCameraEntry() }
        }
    /**
     * Created in onCreate; refreshExamMode and onWindowFocusChanged check isInitialized before
     * touching it.
     */
    private lateinit var examMode: ExamModeController
    /**
     * Student, exam and optional token held between beginExam and the exam-mode callback. Non-null
     * means an entry is in flight, and beginExam ignores further starts until it is cleared.
     */
    private var pendingCameraEntry: Triple<Student, Exam, String?>? = null
    /**
     * True once the camera permission is settled, either already granted or answered in the
     * dialog. finishCameraEntry and finishModeRequest both wait for it.
     */
    private var cameraPermissionReturned = false
    /**
     * Compose state, so LoginScreen shows busy while an entry waits on permission or exam mode.
     */
    private var entryPending by mutableStateOf(false)
    /**
     * Set when the supervisor path pauses pinning for a blocked, recoverable room. While it is set
     * the recovery screen shows and the room is told it is not pinned.
     */
    private var supervisedModePause by mutableStateOf(false)
    /**
     * Plain field, read through the lambda given to AndroidExamModePlatform.
     */
    private var activityResumed = false
    /**
     * Lazy, so the room view model is first reached when protection is first used. It receives a
     * reference to room.environment rather than a snapshot of it.
     */
    private val protection: ExamWindowProtection by lazy {
        ExamWindowProtection(room::environment)
    }
    private val interruptionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A Recents press reports departure(false), while Home and screen-off report
            // departure(true). Any other dialog-close reason is ignored.
            when (intent.action) {
                Intent.ACTION_CLOSE_SYSTEM_DIALOGS -> when (intent.getStringExtra("reason")) {
                    "recentapps" -> protection.departure(false)
                    "homekey" -> protection.departure(true)
                }
                Intent.ACTION_SCREEN_OFF -> protection.departure(true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Pinning ownership is taken as held if either the saved instance state or the "exam_mode"
        // preference says so. This covers both activity recreation and a restarted process.
        examMode = ExamModeController(
            AndroidExamModePlatform(this) { activityResumed },
            owned = savedInstanceState?.getBoolean(EXAM_MODE_OWNED) == true ||
                getSharedPreferences("exam_mode", Context.MODE_PRIVATE).getBoolean("owned", false)
        )
        // A restored pause is kept only if the room is still blocked and recoverable; otherwise it
        // is dropped.
        supervisedModePause = savedInstanceState?.getBoolean(EXAM_MODE_SUPERVISED_PAUSE) == true &&
            room.state.value.blocked && room.state.value.canRecover
        // Polling runs only while RESUMED. It is cancelled on pause and restarted on each resume.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                pollExamMode(this@MainActivity)
            }
        }
        // Screen-off and Home/Recents presses are reported as departures from the exam.
        ContextCompat.registerReceiver(this, interruptionReceiver, IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        }, ContextCompat.RECEIVER_NOT_EXPORTED)
        // The launch intent goes through the same notification-panel check as later intents in
        // onNewIntent.
        requestNotificationPanel(this, intent)
        DeviceInfo.initialize(applicationContext)
        // FLAG_SECURE keeps the window out of screenshots and screen recordings. The SDK-gated
        // calls also hide non-system overlays on API 31 and later, and suppress the Recents
        // thumbnail on API 33 and later.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        if (Build.VERSION.SDK_INT >= 31) window.setHideOverlayWindows(true)
        if (Build.VERSION.SDK_INT >= 33) setRecentsScreenshotEnabled(false)
        enableEdgeToEdge()
        setContent { AppContent() }
        protection.register(window)
    }

    @Composable private fun AppContent() {
        // All three flows are collected only while the lifecycle is at least STARTED.
        val state by model.state.collectAsStateWithLifecycle()
        val roomState by room.state.collectAsStateWithLifecycle()
        val modeState by examMode.state.collectAsStateWithLifecycle()
        var helpVisible by remember { mutableStateOf(false) }
        // An exam session counts as live while a room is open and not yet submitted, that is,
        // while no receipt exists.
        val examSessionActive = roomState.active && roomState.receipt == null
        // Runs after every composition and reads the flows' current values rather than the
        // collected snapshots. The first flag asks the controller to prepare exam mode only when
        // no room is open, the student is connected and the selected exam calls for exam mode.
        SideEffect {
            val currentRoom = room.state.value
            val currentLogin = model.state.value
            val sessionActive = currentRoom.active && currentRoom.receipt == null
            // Ending the session clears the pause, so the next exam does not start paused.
            if (!sessionActive) supervisedModePause = false
            examMode.screen(
                !currentRoom.active && currentLogin.connected && currentLogin.selected.preparesExamMode(),
                sessionActive,
                supervisedModePause
            )
        }

        NotificationSession(state.student?.id, roomState.active, model::notificationCall)
        val updateState by updater.state.collectAsStateWithLifecycle()
        // Recovery state is kept with remember only, so after recreation it resets and the check
        // runs again. Until recoveryReady turns true, updates stay held and exam starts are
        // refused.
        var recovery by remember { mutableStateOf(UpdateRecovery()) }
        var recoveryReady by remember { mutableStateOf(false) }
        var recoveryChecking by remember { mutableStateOf(false) }
        var recoveryNotice by remember { mutableStateOf(RecoveryNotice()) }
        // Bumped by "Periksa ulang" and by the missing-key dialog to relaunch the recovery effect
        // below.
        var recoveryAttempt by remember { mutableIntStateOf(0) }
        // Passed to recoverStartup once and then cleared, so a key check applies only to the next
        // run.
        var missingKeyTarget by remember { mutableStateOf<String?>(null) }
        var missingKeyDialogVisible by remember { mutableStateOf(false) }
        var localEvidence by remember { mutableStateOf(emptyList<LocalAnswerEvidence>()) }
        var evidenceVisible by remember { mutableStateOf(false) }
        var recoveryDetailsVisible by remember { mutableStateOf(false) }

        // Re-check saved exam work whenever the room, the student or the retry counter changes.
        LaunchedEffect(roomState.active, roomState.receipt, state.student?.id, recoveryAttempt) {
            // Nothing is inspected during a live session. The effect reruns when the session ends
            // because active or receipt changes.
            if (roomState.active && roomState.receipt == null) return@LaunchedEffect
            recoveryChecking = true
            recoveryNotice = room.recoverStartup(state.student?.id, missingKeyTarget)
            missingKeyTarget = null
            // Read after the inspection, so the listing and the evidence reflect it.
            recovery = room.updateRecovery()
            localEvidence = room.localEvidence(state.student?.id)
            // Dialogs that would now be empty are closed.
            if (localEvidence.isEmpty()) evidenceVisible = false
            if (!recovery.protectsWork && localEvidence.isEmpty()) recoveryDetailsVisible = false
            recoveryChecking = false
            // Set after the first pass and never set back to false in this composable.
            recoveryReady = true
        }
        // Example: once the first check is done, with no live session and protectsWork false,
        // updates are released. If protectsWork is true, they stay held.
        val holdUpdates = !recoveryReady || examSessionActive || recovery.protectsWork
        // A room that is active but has neither a status nor an error is still opening. The login
        // screen stays up, shown as busy.
        val entryOpening = roomState.active && roomState.status == null && roomState.errorCode == null
        LaunchedEffect(roomState.active, roomState.errorCode) {
            updater.protect(roomState.active && roomState.errorCode == null)
        }
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        // Update checks run only when the student is connected and no room is open, and they
        // repeat on every resume.
        LaunchedEffect(lifecycle, state.connected, roomState.active) {
            if (!state.connected || roomState.active) return@LaunchedEffect
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                updater.check()
            }
        }
        // rememberUpdatedState lets the long-running effects read the latest states without
        // restarting on every change.
        val loginState = rememberUpdatedState(state)
        val examState = rememberUpdatedState(roomState)
        LaunchedEffect(lifecycle, state.connected, roomState.active) { observeRefresh(lifecycle, loginState, examState) }
        LaunchedEffect(roomState.active, roomState.errorCode) { handleInvalidToken(examState) }
        // The protection helper is re-synced after each composition. Content is covered while the
        // room is shielded, blocked or already submitted.
        SideEffect {
            protection.active(roomState.active && roomState.receipt == null)
            protection.keepAwake(roomState.shouldKeepScreenOn())
            protection.multiple(isInMultiWindowMode || isInPictureInPictureMode)
            protection.contentCovered(roomState.shielded || roomState.blocked || roomState.receipt != null)
        }

        CompositionLocalProvider(LocalExamWindowProtection provides protection) {
            WaskitaTheme {
                // The last argument labels the current screen: "login" before sign-in, otherwise
                // the exam home.
                UpdateGate(
                    updater,
                    holdUpdates,
                    recoveryReady && !roomState.active,
                    R.drawable.school_logo,
                    model.startupReady && recoveryReady,
                    if (state.student == null) "login" else "beranda ujian"
                ) {
                    Box(Modifier.fillMaxSize()) {
                        // A three-way choice. A live session without pinning, or one that is
                        // paused, gets the recovery screen. No room, a room still opening, or an
                        // invalid exam token gets the login column. Everything else gets the exam
                        // room.
                        if (examSessionActive && (!modeState.pinning.active || supervisedModePause)) {
                            ExamModeRecovery(
                                modeState,
                                supervisedModePause,
                                {
                                    // Resuming clears the pause and asks for exam mode again. The
                                    // callback is empty because the room is already open.
                                    supervisedModePause = false
                                    examMode.request { }
                                },
                                { helpVisible = true }
                            )
                        } else if (!roomState.active || entryOpening || roomState.errorCode == "EXAM_TOKEN_INVALID") {
                            Column(Modifier.fillMaxSize()) {
                                // Exam whose saved work belongs to the signed-in student, if any.
                                val ownerExamId = recovery.exams.firstOrNull { it.first == state.student?.id }?.second
                                // Work is pending while a check runs, while saved work is
                                // protected, or while a notice message is waiting.
                                val recoveryPending = recovery.protectsWork || recoveryChecking ||
                                    recoveryNotice.message.isNotEmpty()
                                if (evidenceVisible && state.student != null) {
                                    LocalAnswerEvidenceDialog(localEvidence, state.student!!.id) {
                                        evidenceVisible = false
                                    }
                                }
                                // "Tutup" also drops a notice marked recovered, so its summary
                                // stops showing.
                                if (recoveryDetailsVisible && state.student != null) AlertDialog(
                                    onDismissRequest = { recoveryDetailsVisible = false },
                                    confirmButton = {
                                        TextButton(onClick = {
                                            recoveryDetailsVisible = false
                                            if (recoveryNotice.recovered) recoveryNotice = RecoveryNotice()
                                        }) { Text("Tutup") }
                                    },
                                    title = { Text("Rincian simpanan") },
                                    text = {
                                        Column(
                                            Modifier.fillMaxWidth().heightIn(max = 420.dp)
                                                .verticalScroll(rememberScrollState()),
                                            verticalArrangement = Arrangement.spacedBy(12.dp)
                                        ) {
                                            if (recoveryPending) {
                                                // Title precedence: checking first, then a recovered
                                                // notice, then the general recovery title.
                                                Text(
                                                    if (recoveryChecking) "Memeriksa simpanan ujian"
                                                    else if (recoveryNotice.recovered) "Simpanan lama diamankan"
                                                    else "Pemulihan ujian sebelumnya",
                                                    fontWeight = FontWeight.Bold
                                                )
                                                // First match wins. Example: with
                                                // recovery.unreadable true and a notice message set,
                                                // the unreadable warning is shown.
                                                Text(
                                                    when {
                                                        recoveryChecking -> "Mencocokkan status simpanan HP dengan server\u2026"
                                                        recovery.unreadable ->
                                                            "Simpanan tidak dapat dibaca. Jangan hapus aplikasi atau data; hubungi pengawas."
                                                        recoveryNotice.message.isNotEmpty() -> recoveryNotice.message
                                                        // A null ownerExamId here means the protected work
                                                        // belongs to another account.
                                                        ownerExamId == null ->
                                                            "Ada simpanan akun lain di HP ini. Masuk dengan akun pemilik untuk memeriksanya sebelum memperbarui aplikasi."
                                                        else -> "Periksa status ujian sebelumnya agar dapat melanjutkan dengan aman."
                                                    },
                                                    style = MaterialTheme.typography.bodyMedium
                                                )
                                                // While checking, only the progress bar is shown.
                                                // The action buttons appear only when saved work is
                                                // protected.
                                                if (recoveryChecking) {
                                                    LinearProgressIndicator(Modifier.fillMaxWidth())
                                                } else if (recovery.protectsWork) {
                                                    OutlinedButton(
                                                        onClick = { recoveryAttempt++ },
                                                        modifier = Modifier.fillMaxWidth()
                                                    ) { Text("Periksa ulang") }
                                                    // Opening the earlier exam is offered only when the
                                                    // signed-in student owns saved work and no storage
                                                    // key is missing.
                                                    if (ownerExamId != null && recoveryNotice.missingKey == null) {
                                                        OutlinedButton(
                                                            onClick = {
                                                                recoveryDetailsVisible = false
                                                                model.detail(ownerExamId)
                                                            },
                                                            modifier = Modifier.fillMaxWidth(),
                                                            enabled = !state.busy
                                                        ) { Text("Buka ujian sebelumnya") }
                                                    }
                                                    if (recoveryNotice.missingKey != null) {
                                                        OutlinedButton(
                                                            onClick = {
                                                                recoveryDetailsVisible = false
                                                                missingKeyDialogVisible = true
                                                            },
                                                            modifier = Modifier.fillMaxWidth()
                                                        ) { Text("Periksa kunci simpanan") }
                                                    }
                                                }
                                                // Shown only when an update is required while work
                                                // is protected, because holdUpdates blocks it in
                                                // that case.
                                                if (updateState.required && recovery.protectsWork) {
                                                    Text(
                                                        "Pembaruan aplikasi tersedia. Selesaikan pemeriksaan simpanan terlebih dahulu.",
                                                        style = MaterialTheme.typography.bodySmall
                                                    )
                                                }
                                            }
                                            // Local answer evidence gets its own section. The
                                            // divider appears only when the recovery section above
                                            // it is also shown.
                                            if (localEvidence.isNotEmpty()) {
                                                if (recoveryPending) HorizontalDivider()
                                                Text("Simpanan jawaban untuk pemeriksaan", fontWeight = FontWeight.Bold)
                                                Text(
                                                    "Ada jawaban lokal dari ujian yang sudah berakhir. Belum otomatis dihitung sebagai jawaban server.",
                                                    style = MaterialTheme.typography.bodyMedium
                                                )
                                                OutlinedButton(
                                                    onClick = {
                                                        recoveryDetailsVisible = false
                                                        evidenceVisible = true
                                                    },
                                                    modifier = Modifier.fillMaxWidth()
                                                ) { Text("Lihat simpanan jawaban") }
                                            }
                                        }
                                    }
                                )
                                // Confirming hands the missing key to the next recoverStartup call
                                // and bumps the attempt counter to run the check again.
                                if (missingKeyDialogVisible) AlertDialog(
                                    onDismissRequest = { missingKeyDialogVisible = false },
                                    confirmButton = {
                                        TextButton(onClick = {
                                            missingKeyTarget = recoveryNotice.missingKey
                                            missingKeyDialogVisible = false
                                            recoveryAttempt++
                                        }) { Text("Periksa") }
                                    },
                                    dismissButton = {
                                        TextButton(onClick = { missingKeyDialogVisible = false }) { Text("Batal") }
                                    },
                                    title = { Text("Kunci simpanan") },
                                    text = { Text("Periksa kembali kunci simpanan ujian sebelumnya.") }
                                )
                                // weight(1f) gives the login screen whatever height the column has
                                // left.
                                Box(Modifier.weight(1f)) {
                                    LoginScreen(
                                        state.copy(busy = state.busy || entryOpening || entryPending),
                                        true,
                                        model::loginNative,
                                        model::logout,
                                        model::refresh,
                                        model::more,
                                        model::detail,
                                        model::backToList,
                                        { selected, token ->
                                            state.student?.let { student ->
                                                val allowed = recoveryReady && !recoveryChecking && (
                                                    updateState.verified && !updateState.required &&
                                                        !recovery.unreadable &&
                                                        recovery.exams.none { it.first == student.id } ||
                                                        recovery.allows(student.id, selected.id)
                                                    )
                                                if (allowed) {
                                                    model.entryFailed("")
                                                    beginExam(student, selected, token)
                                                } else {
                                                    // The details dialog opens only when work is
                                                    // protected; otherwise the refusal points the
                                                    // student to the update check.
                                                    if (recovery.protectsWork) recoveryDetailsVisible = true
                                                    model.entryFailed(
                                                        if (recovery.protectsWork)
                                                            "Buka Rincian simpanan untuk memeriksa ujian sebelumnya. Jawaban lama tetap dilindungi."
                                                        else "Periksa pembaruan aplikasi sebelum memulai ujian baru."
                                                    )
                                                }
                                            }
                                        },
                                        { saveLogin -> model.loginCredential(this@MainActivity, saveLogin) },
                                        model::notificationCall,
                                        if (state.student != null && (recoveryPending || localEvidence.isNotEmpty())) {
                                            {
                                                RecoverySummary(
                                                    recoveryChecking,
                                                    recovery.protectsWork,
                                                    recoveryNotice.recovered
                                                ) { recoveryDetailsVisible = true }
                                            }
                                        } else null
                                    )
                                }
                            }
                        } else {
                            ExamRoom(
                                roomState,
                                room::edit,
                                room::navigate,
                                room::submit,
                                {
                                    // A failure that occurs before any status exists is also
                                    // reported to the login model before the retry.
                                    if (roomState.status == null && roomState.message != null) {
                                        model.entryFailed(roomState.message!!)
                                    }
                                    room.retry()
                                },
                                room::loadImages,
                                ::closeExamRoom,
                                room::recover,
                                room::transfer,
                                room::photo,
                                room::retryPhoto,
                                room::archivedAnswers,
                                room::continueExam,
                                {
                                    // Session expiry closes the room first and then tells the
                                    // login model.
                                    room.close()
                                    model.sessionExpired()
                                },
                                modeState.pinning.label,
                                { helpVisible = true },
                                modeState.notice
                            )
                        }
                        // Cancelling consent during a live session only cancels exam mode. Before
                        // a session it drops the whole pending entry.
                        if (modeState.requesting) ExamModeConsent(examSessionActive) {
                            if (examSessionActive) examMode.cancel() else cancelExamEntry()
                        }
                        if (helpVisible) ExamModeHelp(
                            { helpVisible = false },
                            if (examSessionActive && roomState.blocked && roomState.canRecover) {
                                {
                                    // The room's current value is checked again at click time,
                                    // because it may have changed since this composition.
                                    if (room.state.value.blocked && room.state.value.canRecover) {
                                        helpVisible = false
                                        examMode.cancel()
                                        supervisedModePause = true
                                    }
                                }
                            } else null
                        )
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Set before refreshExamMode, so the platform lambda already reports the activity as
        // resumed.
        activityResumed = true
        refreshExamMode()
        // Picture-in-picture is treated the same as multi-window mode.
        val inMultiWindowMode = isInMultiWindowMode || isInPictureInPictureMode
        protection.multiple(inMultiWindowMode)
        room.layoutMode(inMultiWindowMode)
        room.foreground(true)
        protection.resumed(true)
        // Reapply full screen and retry a pending camera entry once the resume has settled.
        window.decorView.post {
            examMode.reapplyFullscreen()
            finishCameraEntry()
        }
    }

    override fun onPause() {
        // Cleared first, so the platform lambda reports not resumed for the rest of the pause.
        activityResumed = false
        // A screen that is off or locked counts as leaving the exam.
        val powerManager = getSystemService(PowerManager::class.java)
        val keyguard = getSystemService(KeyguardManager::class.java)
        if (!powerManager.isInteractive || keyguard.isKeyguardLocked) protection.departure(true)
        protection.resumed(false)
        room.foreground(false)
        super.onPause()
    }

    override fun onDestroy() {
        // Unregisters the receiver that onCreate registered, then releases the protection helper.
        unregisterReceiver(interruptionReceiver)
        protection.dispose()
        super.onDestroy()
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        val inMultiWindowMode = isInMultiWindowMode || isInPictureInPictureMode
        room.layoutMode(inMultiWindowMode)
        protection.multiple(inMultiWindowMode)
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        val inMultiWindowMode = isInPictureInPictureMode || isInMultiWindowMode
        room.layoutMode(inMultiWindowMode)
        protection.multiple(inMultiWindowMode)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A notification-panel intent sends the student back to the list only when no room is
        // open.
        if (requestNotificationPanel(this, intent) && !room.state.value.active) model.backToList()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Both flags are read back in onCreate. The pause flag is honoured only if the room is
        // still blocked and recoverable.
        outState.putBoolean(EXAM_MODE_OWNED, examMode.ownsPinning)
        outState.putBoolean(EXAM_MODE_SUPERVISED_PAUSE, supervisedModePause)
        super.onSaveInstanceState(outState)
    }

    /**
     * The room counts as pinned only when the controller reports pinning and no supervised pause
     * is set. finishModeRequest then checks whether a pending entry has failed.
     */
    internal fun refreshExamMode() {
        if (!::examMode.isInitialized) return
        examMode.refresh()
        room.pinning(examMode.state.value.pinning.active && !supervisedModePause)
        finishModeRequest()
    }

    // Camera permission is settled before the exam-mode request is made.
    private fun beginExam(student: Student, exam: Exam, token: String?) {
        // A second start while one is pending is ignored.
        if (pendingCameraEntry != null) return
        pendingCameraEntry = Triple(student, exam, token)
        entryPending = true
        // If permission is already granted, the dialog is skipped and the entry proceeds at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            cameraPermissionReturned = true
            finishCameraEntry()
        } else {
            cameraPermissionReturned = false
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    private fun finishCameraEntry() {
        // If any condition fails, the entry stays pending. It is retried from onResume, from focus
        // gain, and after the permission result.
        if (!cameraPermissionReturned || !hasWindowFocus() ||
            !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) return
        val pending = pendingCameraEntry ?: return
        // A request already in flight is not stacked with another.
        if (examMode.state.value.requesting) return
        // The pending state is cleared before the stale-selection check, so even a skipped open
        // ends the entry.
        examMode.request {
            pendingCameraEntry = null
            cameraPermissionReturned = false
            entryPending = false
            // Open the room only if the same student and exam are still selected.
            if (model.state.value.student?.id != pending.first.id ||
                model.state.value.selected?.id != pending.second.id
            ) return@request
            // Updates are protected and pinning is flagged before the room opens.
            updater.protect(true)
            room.pinning(true)
            room.open(pending.first, pending.second, pending.third)
        }
        // Also handles a request that ended at once with a notice, without running the callback.
        finishModeRequest()
    }

    /**
     * The entry is aborted only when it is pending, its permission is settled, no request is
     * running and the controller holds a notice. Example: pinning is refused, requesting becomes
     * false and a notice is set, so the entry is cleared and the notice is shown as the entry
     * error.
     */
    private fun finishModeRequest() {
        if (pendingCameraEntry == null) return
        if (!cameraPermissionReturned) return
        if (examMode.state.value.requesting) return
        val notice = examMode.state.value.notice ?: return
        pendingCameraEntry = null
        cameraPermissionReturned = false
        entryPending = false
        model.entryFailed(notice)
    }

    /**
     * Clears every pending-entry flag, cancels exam mode and resets the entry error to an empty
     * message.
     */
    private fun cancelExamEntry() {
        pendingCameraEntry = null
        cameraPermissionReturned = false
        entryPending = false
        examMode.cancel()
        model.entryFailed("")
    }

    internal fun closeExamRoom() {
        // The state is captured before close, so its receipt and message still describe the room
        // being closed.
        val state = room.state.value
        if (state.status == null && state.message != null) model.entryFailed(state.message)
        room.close()
        // Return to the exam list once a submitted room has actually closed.
        if (state.receipt != null && !room.state.value.active) model.backToList()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!::examMode.isInitialized) return
        // Exam mode is refreshed on both gaining and losing focus. Fullscreen is reapplied and the
        // camera entry retried only on gain, after the focus change settles.
        refreshExamMode()
        if (hasFocus) window.decorView.post {
            examMode.reapplyFullscreen()
            finishCameraEntry()
        }
    }

    private companion object {
        /**
         * Bundle keys for the two flags written in onSaveInstanceState.
         */
        const val EXAM_MODE_OWNED = "exam_mode_owned"
        const val EXAM_MODE_SUPERVISED_PAUSE = "exam_mode_supervised_pause"
    }
}

/**
 * The exam detail screen shows whenever a connected student has an exam selected. Otherwise a
 * centered column of at most 560 dp holds the brand header, the recovery summary and the student
 * home, or the login form when disconnected. Both backdrops appear only before connection.
 */
@Composable
fun LoginScreen(state: LoginState, enabled: Boolean, onLogin: (String, String) -> Unit, onLogout: () -> Unit, onRefresh: () -> Unit = {}, onMore: () -> Unit = {}, onDetail: (String) -> Unit = {}, onBack: () -> Unit = {}, onExam: (Exam, String?) -> Unit = {_,_ ->}, onCredential: (Boolean) -> Unit = {}, notificationApi: ((String, JSONObject?) -> JSONObject)? = null, recoverySummary: (@Composable () -> Unit)? = null) {
    var showAccountSheet by remember { mutableStateOf(false) }
    var showAlert by remember { mutableStateOf(false) }
    WaskitaTheme {
        Surface(Modifier.fillMaxSize(), color = Waskita.paper) {
            if (!state.connected) {
                ExamLoginBackdrop()
                SchoolEventBackdrop(Modifier.fillMaxSize())
            }
            if (state.connected && state.selected != null) {
                ExamDetailScreen(state, onBack, { showAccountSheet = true }, { onDetail(state.selected.id) }, onExam, recoverySummary = recoverySummary)
            } else {
                Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Column(Modifier.widthIn(max = 560.dp).fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        DemoModeNotice()
                        // The whole path must match the pattern. Example: "exams/42" opens detail
                        // "42", while "exams/042" or any other path calls onBack.
                        if (state.connected) WaskitaBrand(if (state.student != null && notificationApi != null) { { NotificationButton(notificationApi, { path -> if (path.matches(Regex("exams/[1-9][0-9]{0,19}"))) onDetail(path.substringAfter('/')) else onBack() }, badgeOwner = state.student.id, trigger = MainActivitySingletons.notificationHeaderAction) } } else null, { showAccountSheet = true })
                        if (state.connected && recoverySummary != null) {
                            Spacer(Modifier.height(12.dp))
                            recoverySummary()
                        }
                        // StudentHome's alert callback opens the same logout confirmation as the
                        // account sheet.
                        if (state.connected) StudentHome(state, onRefresh, onMore, onDetail, onBack, { showAlert = true }, onExam)
                        else NativeLoginForm(state, enabled, onLogin, onCredential)
                    }
                }
            }
        }
        if (showAccountSheet) AccountSheet(state.student, state.busy, { showAccountSheet = false }, { showAccountSheet = false; showAlert = true })
        // Logout runs only from the confirm button. Dismissing the dialog or pressing Cancel just
        // closes it.
        if (showAlert) AlertDialog(onDismissRequest = { showAlert = false }, confirmButton = { TextButton({ showAlert = false; onLogout() }, colors = ButtonDefaults.textButtonColors(contentColor = Waskita.red)) { Text("Logout") } }, dismissButton = { TextButton({ showAlert = false }) { Text("Cancel") } }, title = { Text("Logout akun?") }, text = { Text("Token tersimpan di device ini akan dihapus. Login ulang menggunakan username dan tanggal lahir.") })
    }
}
