/*
 * Builds the Compose screen that shows one exam's details and lets the student start or resume it.
 * The exam comes from LoginState.selected. Pure helpers turn server codes into Indonesian labels
 * and estimate the remaining time from server timestamps plus the device's monotonic clock. The
 * token, rule acceptance and help-dialog flags are local and reset when the exam id changes. A
 * one-second loop drives the time estimate. Back, refresh, account and start are all passed to the
 * caller's callbacks, and start fires only once every entry condition in canStart holds.
 */
package sch.smkwaskita.cbt

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * Holds fixed composable lambdas as object-level vals, so each lambda is created once and the same
 * instance is passed on every recomposition.
 */
object ComposableSingletons {
    val backIcon: @Composable () -> Unit = { CbtIcon("back") }

    /**
     * Declared with a RowScope receiver so it can fill a button's row-scoped content slot; the
     * caller passes its own scope, as the account TextButton does with `this`.
     */
    val accountButtonContent: @Composable RowScope.() -> Unit = {
        CbtIcon("person", modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Akun")
    }

    val tokenPromptLabel: @Composable () -> Unit = { Text("Masukkan token ujian") }

    val tokenHintLabel: @Composable () -> Unit = { Text("Token dari pengawas") }

    val lockIcon: @Composable () -> Unit = { CbtIcon("lock") }

    val viewRulesButtonContent: @Composable RowScope.() -> Unit = { Text("Lihat aturan lengkap") }

    val backToExamListButtonContent: @Composable RowScope.() -> Unit = { Text("Kembali ke daftar ujian") }

    val examRoomRulesTitle: @Composable () -> Unit = { Text("Aturan ruang ujian") }

    val understoodButtonContent: @Composable RowScope.() -> Unit = { Text("Mengerti") }

    val examRoomRulesBody: @Composable () -> Unit = {
        Text(
            text = "1. Tetap di CBT selama mengerjakan. Soal langsung disembunyikan saat beralih aplikasi, layar terkunci, panel notifikasi terbuka, atau split screen. Hanya keluar aplikasi yang terkonfirmasi, layar terkunci, serta split screen/PiP yang dihitung hingga total 60 detik selama sesi. Recent Apps, panel notifikasi, dan Quick Settings menutup soal tanpa menambah hitungan. Kembali ke CBT tidak mereset hitungan. Sebelum batas tercapai, soal terbuka kembali setelah tampilan aman. Setelah batas tercapai, diperlukan izin dan pemulihan oleh pengawas.\n\n" +
                "2. Waktu tetap berjalan, termasuk ketika koneksi terputus atau ujian ditangguhkan.\n\n" +
                "3. Perhatikan status penyimpanan. Jawaban diterima setelah dikonfirmasi server.\n\n" +
                "4. Kamera jawaban internal boleh digunakan dan tidak dihitung sebagai gangguan. Berikan izin kamera sebelum masuk ruang ujian bila ingin melampirkan foto. Pindah perangkat memerlukan izin pengawas."
        )
    }
}

/**
 * Any kind not matched here, including unknown future codes, is labelled "ASAJ".
 */
fun examKind(exam: Exam): String = when (exam.kind) {
    "simulation" -> "Simulasi"
    "asas" -> "ASAS"
    "daily" -> "Ulangan Harian"
    "midterm" -> "PU / STS"
    else -> "ASAJ"
}

/**
 * Branch order sets precedence. "closed" and "archived" win over an access notice, an access
 * notice wins over a disabled native flag, and only then is the live status mapped. Any status not
 * listed falls through to "Selesai".
 */
fun examStatus(exam: Exam): String = when {
    exam.status in setOf("closed", "archived") ->
        if (exam.status == "archived") {
            "Arsip ujian"
        } else {
            // A closed exam shows the server-provided statusLabel when present and the generic
            // ended text otherwise.
            exam.statusLabel ?: "Jadwal berakhir"
        }
    exam.accessNotice != null -> "Periksa akses peserta"
    !exam.nativeEnabled -> "Akses APK belum tersedia"
    exam.status == "in_progress" -> "Sedang dikerjakan"
    exam.status == "available" -> "Siap dimulai"
    exam.status == "archived" -> "Arsip ujian"
    exam.status == "not_open" -> "Menunggu sesi"
    else -> "Selesai"
}

/**
 * Returns remaining seconds, or null when either timestamp is missing. The session end is measured
 * against the server's clock, not the device's, and then reduced by the time passed since the exam
 * data was received. Example: serverTime 08:00:00 and endsAt 09:30:00 give 5400 s. With 120,500 ms
 * elapsed since receipt, 120 s is subtracted, leaving 5280. In "fixed" mode that is returned as
 * is; otherwise minutes = 60 caps it at 3600.
 */
fun remainingEstimate(exam: Exam, elapsedRealtime: Long): Long? {
    // Instant.parse throws on text that is not ISO-8601, so a malformed timestamp escapes as an
    // exception instead of returning null.
    val serverTime = exam.serverTime?.let(Instant::parse) ?: return null
    val sessionEnd = exam.endsAt?.let(Instant::parse) ?: return null
    // elapsedRealtime restarts from zero on reboot, so a reading below receivedElapsed would go
    // negative. It is floored at 0, and integer division drops partial seconds.
    val elapsed = maxOf(elapsedRealtime - exam.receivedElapsed, 0L) / 1_000L
    val sessionRemaining = sessionEnd.epochSecond - serverTime.epochSecond - elapsed
    // A session that has already ended yields 0, never a negative estimate.
    val attemptRemaining = sessionRemaining.coerceAtLeast(0L)
    return if (exam.timingMode == "fixed") attemptRemaining else minOf(attemptRemaining, exam.minutes * 60L)
}

@Composable
fun ExamDetailScreen(
    state: LoginState,
    onBack: () -> Unit,
    onAccount: () -> Unit,
    onRefresh: () -> Unit,
    onExam: (Exam, String?) -> Unit,
    nativeUiEnabled: Boolean = true,
    recoverySummary: @Composable (() -> Unit)? = null,
) {
    // With no selected exam the composable emits nothing at all, not even the top bar.
    val exam = state.selected ?: return
    // Keying remember on exam.id means switching to another exam clears the typed token, the rule
    // checkbox and the help dialog, instead of carrying them over.
    var token by remember(exam.id) { mutableStateOf("") }
    var acceptedRules by remember(exam.id) { mutableStateOf(false) }
    var showPinHelp by remember(exam.id) { mutableStateOf(false) }
    // Not keyed, so the clock state survives exam changes. Only the loop that updates it is
    // restarted.
    val nowElapsed = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Restarts whenever the exam id or its serverTime changes, cancelling the previous loop. The
    // loop stops when the screen leaves composition. The tick keeps remainingEstimate below
    // current without any new server data.
    LaunchedEffect(exam.id, exam.serverTime) {
        // Refreshes the clock used by the display-only remaining-time estimate.
        while (true) {
            nowElapsed.longValue = SystemClock.elapsedRealtime()
            delay(1_000)
        }
    }
    // System back is swallowed while a request is in flight, matching the disabled back buttons.
    BackHandler { if (!state.busy) onBack() }
    val ended = exam.status in setOf("closed", "archived")
    // All three must hold. The caller's nativeUiEnabled flag can block entry even when the server
    // allows it.
    val ready = nativeUiEnabled && exam.nativeEnabled && exam.accessNotice == null
    // A session already in progress is resumed without asking for the token again.
    val tokenRequired = exam.requiresToken && exam.status != "in_progress"
    // Every condition must hold. A token of only spaces counts as blank, so it cannot enable the
    // button.
    val canStart = !state.busy && ready && exam.canEnter() &&
        acceptedRules && (!tokenRequired || token.isNotBlank())
    // Colour precedence: an access notice overrides everything (amber), then enterable (green),
    // then ended (muted). Waiting sessions fall back to blue.
    val accent = when {
        exam.accessNotice != null -> Waskita.amber
        exam.canEnter() -> Waskita.green
        ended -> Waskita.muted
        else -> Waskita.blue
    }
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().imePadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier.widthIn(max = 600.dp).fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = onBack,
                enabled = !state.busy,
                modifier = Modifier.semantics { contentDescription = "Kembali ke daftar ujian" },
            ) { ComposableSingletons.backIcon() }
            Text("Detail ujian", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            TextButton(onClick = onAccount) { ComposableSingletons.accountButtonContent(this) }
        }
        if (state.busy) {
            LinearProgressIndicator(Modifier.widthIn(max = 600.dp).fillMaxWidth())
        }
        // Takes the remaining height with weight(1f) so the bottom action bar stays pinned below
        // the scrolling content.
        Column(
            modifier = Modifier.weight(1f).widthIn(max = 600.dp).fillMaxWidth()
                .verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Optional slot placed at the very top of the scrolling content.
            recoverySummary?.invoke()
            WaskitaHero {
                CbtPill(examKind(exam), Waskita.gold, Color.White.copy(0.10f))
                Text(exam.title, color = Color.White, style = MaterialTheme.typography.headlineSmall)
                // The subject is appended only when the title does not already contain it,
                // ignoring case. Example: title "PTS Matematika" with subject "matematika" shows
                // only the class name.
                val subtitle = exam.className + if (exam.title.contains(exam.subject, ignoreCase = true)) "" else " · ${exam.subject}"
                Text(subtitle, color = Color(0xFFD6E1FF), style = MaterialTheme.typography.bodyMedium)
            }
            CbtPanel("Informasi pelaksanaan", icon = "calendar") {
                CbtDataRow("Mulai", schedule(exam.startsAt), icon = "calendar")
                HorizontalDivider(color = Waskita.line)
                CbtDataRow("Batas akhir", schedule(exam.endsAt), icon = "clock")
                // The placement row appears only when roomName is non-null. Remote sessions show
                // just the group name; on-site sessions add the seat label or an unassigned
                // placeholder.
                exam.roomName?.let { room ->
                    HorizontalDivider(color = Waskita.line)
                    CbtDataRow(
                        if (exam.roomMode == "remote") "Kelompok Daring/PKL" else "Ruang & tempat duduk",
                        if (exam.roomMode == "remote") room else "$room · ${exam.seatNumber?.let { examSeatLabel(it) } ?: "Belum ditempatkan"}",
                        icon = "person",
                    )
                    if (exam.roomMode == "remote") {
                        Text("Kerjakan dari tempat PKL sesuai jadwal dan arahan pengawas daring. Izin TU tetap wajib.")
                    }
                }
                Text(
                    if (exam.timingMode == "fixed") {
                        "Selesai serentak sesuai jadwal. Datang terlambat mengurangi waktu yang tersedia."
                    } else {
                        "Maksimal ${exam.minutes} menit sejak mulai, tetap dibatasi jam akhir sesi."
                    },
                    color = Waskita.muted, style = MaterialTheme.typography.bodySmall,
                )
                // Shown only for "available" exams, and recomputed each second from nowElapsed.
                // Integer division truncates, so 3599 s reads as 59 minutes.
                if (exam.status == "available") remainingEstimate(exam, nowElapsed.longValue)?.let { estimate ->
                    Text(
                        "Perkiraan waktu jika mulai sekarang: ${estimate / 60} menit. Waktu pasti diperiksa server saat mulai.",
                        color = Waskita.blue, style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Surface(
                shape = RoundedCornerShape(20.dp),
                color = accent.copy(alpha = 0.07f),
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        CbtIcon(if (exam.canEnter()) "check" else "clock", accent, Modifier.size(21.dp))
                        Spacer(Modifier.width(8.dp))
                        // Unlike examStatus, this header puts the access notice first, so an ended
                        // exam that also has a notice shows "Periksa akses peserta".
                        Text(
                            if (exam.accessNotice != null) "Periksa akses peserta" else examStatus(exam),
                            modifier = Modifier.weight(1f), color = accent,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        IconButton(
                            onClick = onRefresh,
                            enabled = !state.busy,
                            modifier = Modifier.semantics { contentDescription = "Perbarui status ujian" },
                        ) {
                            CbtIcon("refresh", accent, Modifier.size(20.dp))
                        }
                    }
                    // Server-supplied notices come first (accessNotice, then startNotice). Only
                    // when both are null is a message derived locally, again by first matching
                    // condition. The "!ready" case also covers the caller disabling the native UI.
                    Text(
                        exam.accessNotice ?: exam.startNotice ?: when {
                            ended -> "Pengerjaan sudah berakhir. Informasi hasil mengikuti penerbitan oleh guru."
                            !ready -> "Akses APK untuk akun Anda pada ujian ini belum tersedia. Minta guru memeriksa pembagian peserta APK dan browser."
                            exam.status == "in_progress" -> "Lanjutkan pengerjaan yang sudah tersimpan. Waktu tetap mengikuti batas dari server."
                            exam.canEnter() -> "Sesi siap. Periksa informasi ujian, masukkan token, lalu mulai saat Anda siap."
                            else -> "Menunggu sesi dibuka. Status diperbarui otomatis selama halaman ini terbuka."
                        },
                        color = accent, style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // Hidden for ended exams and when access is not ready. Sessions that are not yet open
            // still show it, so students can prepare while waiting.
            if (ready && !ended) {
                CbtPanel("Persiapan masuk", icon = "lock") {
                    Text("Layar penuh saat persiapan", style = MaterialTheme.typography.labelLarge)
                    Text(
                        "Sebelum soal dibuka, setujui permintaan Sematkan aplikasi dari Android. " +
                            "Anda masih dapat kembali ke beranda sebelum ujian dimulai.",
                        color = Waskita.muted, style = MaterialTheme.typography.bodySmall,
                    )
                    if (tokenRequired) {
                        // Any edit that would push the text past 64 characters is rejected whole,
                        // so an over-long paste leaves the previous value unchanged instead of
                        // being cut.
                        OutlinedTextField(
                            value = token,
                            onValueChange = { if (it.length <= 64) token = it },
                            enabled = !state.busy,
                            singleLine = true,
                            label = { Text("Token ujian") },
                            placeholder = { Text("Masukkan token") },
                            leadingIcon = { CbtIcon("lock", Waskita.muted, Modifier.size(20.dp)) },
                            keyboardOptions = KeyboardOptions(
                                capitalization = KeyboardCapitalization.Characters,
                                autoCorrectEnabled = false,
                            ),
                            isError = state.entryMessage?.contains("Token ujian") == true,
                            shape = RoundedCornerShape(16.dp),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    // Blank messages are skipped so an empty error box never appears.
                    state.entryMessage?.takeIf { it.isNotBlank() }?.let { message ->
                        CbtNotice(message, tone = NoticeTone.Error)
                    }
                    Text(
                        when {
                            // The token is only length-limited here; checking it happens through
                            // the start callback.
                            tokenRequired -> "Token diperiksa saat Mulai ujian ditekan."
                            exam.status == "in_progress" -> "Sesi masih berlangsung. Izin melanjutkan di HP ini akan diperiksa tanpa meminta token lagi."
                            else -> "Sesi ini tidak memerlukan token."
                        },
                        color = Waskita.muted, style = MaterialTheme.typography.bodySmall,
                    )
                    HorizontalDivider(color = Waskita.line)
                    Text("Tetap di aplikasi • Waktu terus berjalan", style = MaterialTheme.typography.labelLarge)
                    Text(
                        "Meninggalkan CBT atau mengunci layar dapat menangguhkan pengerjaan. " +
                            "Kamera jawaban di dalam CBT tetap boleh digunakan.",
                        color = Waskita.muted, style = MaterialTheme.typography.bodySmall,
                    )
                    // Opens the dialog built after the main column.
                    TextButton(onClick = { showPinHelp = true }, contentPadding = PaddingValues(0.dp)) {
                        Text("Magic Bar muncul atau pembebasan tugas berjenjang?")
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Locked while busy so acceptance cannot change during a request.
                        Checkbox(
                            checked = acceptedRules,
                            onCheckedChange = { acceptedRules = it },
                            enabled = !state.busy,
                        )
                        Text(
                            "Saya siap mengikuti aturan ujian",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
            // General status messages from LoginState appear as a warning at the end of the
            // scrolling content, separate from the entry error above.
            state.status?.let { message ->
                CbtNotice(message, tone = NoticeTone.Warning)
            }
            Spacer(Modifier.height(4.dp))
        }
        // Lies outside the weighted scroll column, so the main action stays visible however long
        // the details are.
        Surface(color = Color.White, shadowElevation = 8.dp) {
            Column(
                modifier = Modifier.widthIn(max = 600.dp).fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // With no path to entry, the only action offered is going back.
                if (ended || !ready) {
                    Button(
                        onClick = onBack,
                        enabled = !state.busy,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
                    ) { Text("Kembali ke daftar ujian") }
                } else {
                    Button(
                        onClick = { onExam(exam, token.trim().ifBlank { null }) },
                        enabled = canStart,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
                        shape = RoundedCornerShape(16.dp),
                    ) {
                        Text(
                            when {
                                state.busy -> "Memperbarui status…"
                                !exam.canEnter() -> "Menunggu sesi siap"
                                exam.status == "in_progress" -> "Lanjutkan ujian"
                                else -> "Mulai ujian"
                            },
                        )
                        Spacer(Modifier.width(10.dp))
                        // The arrow colour follows canStart, matching the button's enabled state.
                        CbtIcon("arrow", if (canStart) Color.White else Waskita.muted, Modifier.size(18.dp))
                    }
                    // Names only the first unmet condition. When everything but busy holds, it
                    // falls through to the deadline line.
                    Text(
                        when {
                            !exam.canEnter() -> "Kesiapan sesi mengikuti status server."
                            // This token hint appears even if the rules are already accepted, as
                            // long as the token is still blank.
                            tokenRequired && token.isBlank() -> "Isi token dan setujui aturan untuk mulai."
                            !acceptedRules -> "Centang persetujuan aturan sebelum mulai."
                            else -> "Batas akhir: ${schedule(exam.endsAt)}"
                        },
                        color = Waskita.muted, style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
    // Built after the main column so the dialog overlays the whole screen. Both dismissing it and
    // confirming clear the same flag.
    if (showPinHelp) {
        AlertDialog(
            onDismissRequest = { showPinHelp = false },
            confirmButton = { TextButton(onClick = { showPinHelp = false }) { Text("Mengerti") } },
            title = { Text("Kode layar ≠ token ujian", style = MaterialTheme.typography.titleMedium) },
            text = {
                Text(
                    "Permintaan Sematkan aplikasi dan kode layar berbeda dengan token ujian. " +
                        "Token ujian dibagikan guru dan dipakai sebelum mulai ujian. " +
                        "Minta bantuan pengawas jika layar terkunci.",
                )
            },
        )
    }
}
