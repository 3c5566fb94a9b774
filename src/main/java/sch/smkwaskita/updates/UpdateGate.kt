/*
 * Keeps the app's content behind a version check. UpdateGate composes the content and, until the
 * gate releases it, covers it with a full-screen dialog that cannot be dismissed. The dialog shows
 * a branded launch screen while checking, a retry screen when the check fails, or UpdatePanel when
 * an update is required. Checks are started from the lifecycle, from a default-network callback
 * and from the retry buttons, and they all report back through UpdateModel's state flow.
 * UpdatePanel drives the download and install, asking for the unknown-sources permission through
 * an activity-result launcher and installing only while the activity is resumed.
 */
package sch.smkwaskita.updates

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale

/**
 * playProtectedWork defaults to protectedWork, so callers override it only when the Play gate and
 * theme should see a different value. When logoRes is 0, LaunchWelcome draws an empty box of the
 * same size instead of a logo. destination is used only in the final launch status text.
 */
@Composable
fun UpdateGate(
    model: UpdateModel = viewModel(),
    protectedWork: Boolean = false,
    checkDuringRecovery: Boolean = false,
    @DrawableRes logoRes: Int = 0,
    contentReady: Boolean = true,
    destination: String = "beranda",
    playProtectedWork: Boolean = protectedWork,
    content: @Composable () -> Unit,
) {
    // The second argument is true while Play-protected work runs or while the content is not ready
    // yet.
    SchoolEventTheme(
        model.slug,
        playProtectedWork || !contentReady,
        protectedWork,
    ) {
        // Collection pauses while the lifecycle is below STARTED, so state read here can lag until
        // the screen is visible again.
        val state by model.state.collectAsStateWithLifecycle()

        // Becomes true in the first effect after the first composition. Until then the status
        // reads "Selamat datang" and `ready` stays false, so a stale unverified state cannot flash
        // the failure screen on the first frame.
        var autoCheckStarted by remember { mutableStateOf(false) }
        // welcomeDone and verifiedShown are kept as MutableState objects rather than delegates, so
        // the suspend helpers can set them directly.
        val welcomeDone = remember { mutableStateOf(false) }
        val verifiedShown = remember { mutableStateOf(false) }
        // Set once the launch screen may give way to the destination content.
        val startupComplete = remember { mutableStateOf(false) }
        // Lets long-running effects and helpers read the newest state without being restarted on
        // every state change. Only the effects keyed on verified and required restart when those
        // fields change.
        val latestState = rememberUpdatedState(state)
        LaunchedEffect(Unit) { autoCheckStarted = true }
        // Keyed on Unit, so the welcome wait runs once for as long as the gate stays in
        // composition.
        LaunchedEffect(Unit) { awaitWelcome(welcomeDone) }
        // verifiedShown latches once a verified, non-required state has been shown 650 ms and is
        // never cleared here, which gives the status line its intermediate step.
        LaunchedEffect(state.verified, state.required) { awaitVerifiedShown(latestState, verifiedShown) }
        // Release is one-way: nothing here resets startupComplete, so a later failed or required
        // check cannot bring the dialog back over released content. Protected work releases once
        // the welcome is done and content is ready, without waiting for verification.
        LaunchedEffect(welcomeDone.value, contentReady, protectedWork, state.verified, state.required, verifiedShown.value) {
            updateStartupComplete(contentReady, protectedWork, welcomeDone, latestState, verifiedShown, startupComplete)
        }

        val lifecycle = LocalLifecycleOwner.current.lifecycle
        val latestProtectedWork = rememberUpdatedState(protectedWork)
        val context = LocalContext.current
        val latestCheckDuringRecovery = rememberUpdatedState(checkDuringRecovery)
        // Re-check as soon as the default network is validated again.
        DisposableEffect(model, lifecycle, context) {
            // A registration failure is caught, so the screen still works without
            // network-triggered checks. The outcome is passed, with the handler, connectivity
            // manager and callback, to the disposable that this effect returns.
            val connectivity = context.getSystemService(ConnectivityManager::class.java)
            // Without a handler, registerDefaultNetworkCallback delivers callbacks on a system
            // thread, so a main-looper handler is given to the callback.
            val handler = Handler(Looper.getMainLooper())
            // The callback receives State holders rather than plain values, so it reads the
            // current protectedWork and checkDuringRecovery. That is why those two are not keys
            // here and do not force re-registration.
            val callback = UpdateNetworkCallback(handler, lifecycle, model, latestProtectedWork, latestCheckDuringRecovery)
            val registered = runCatching { connectivity.registerDefaultNetworkCallback(callback) }.isSuccess
            NetworkCallbackDisposable(registered, this, handler, connectivity, callback)
        }
        // SideEffect runs after every committed composition, so the model always holds the
        // protectedWork value of the latest frame.
        SideEffect { model.protect(protectedWork) }
        // runProtectedWork checks on every resume and then again while resumed (recheckLoop). The
        // keys restart it, and so check again, when protectedWork or checkDuringRecovery changes.
        // Protected work is skipped unless recovery checks are allowed.
        LaunchedEffect(lifecycle, model, protectedWork, checkDuringRecovery) {
            runProtectedWork(model, protectedWork, checkDuringRecovery, lifecycle, latestProtectedWork)
        }

        // The content is composed underneath the dialog from the start, so it can load (and make
        // contentReady true) while the gate is still shown.
        content()

        // The second argument becomes true only once startup is released and the content is ready.
        // Before that the Play gate is composed but not yet enabled.
        if (model.playDistribution) {
            PlayUpdateGate(
                playProtectedWork,
                startupComplete.value && contentReady,
            )
        }

        // The blocking dialog stays until the gate is released and the destination
        // is either protected or running a verified, non-required version.
        if (!(startupComplete.value && (protectedWork || (state.verified && !state.required)))) Dialog(
            onDismissRequest = {},
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
        ) {
            // The dialog body chooses between the blocking screen and the launch screen. Example:
            // the check has started, protectedWork is false, required is false, checking is false
            // and verified is false; `ready` is true, so the retry screen shows. While checking is
            // true and the state is unverified, the launch screen shows "Memeriksa pembaruan…". A
            // required state shows the panel even during a check. With protectedWork, `ready` is
            // false, so only the launch screen is ever shown here.
            val ready = autoCheckStarted && !protectedWork && (
                state.required || (!state.checking && !state.verified)
            )
            // verticalScroll together with imePadding keeps every control reachable on small
            // screens or with the keyboard open.
            if (ready) Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
                Column(
                    Modifier
                        .safeDrawingPadding()
                        .imePadding()
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Column(
                        Modifier.widthIn(max = 520.dp).fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                    ) {
                        Text(
                            model.label,
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // Inside `ready`, an unverified and non-required state can only mean a
                        // finished, failed check. Every other case here is a required update.
                        if (!state.verified && !state.required) {
                            Text(
                                state.issueTitle ?: "Pemeriksaan versi belum berhasil",
                                style = MaterialTheme.typography.headlineSmall,
                            )
                            Text(
                                state.message ?: "Periksa versi aplikasi sebelum melanjutkan.",
                            )
                            state.diagnostic?.let { code ->
                                Text(
                                    "Kode bantuan: $code",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            Text(
                                "Pemeriksaan dicoba ulang otomatis selama halaman ini terbuka.",
                            )
                            Button(
                                onClick = { model.check(true) },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text("Periksa ulang sekarang") }
                            // A failure to open a viewer is swallowed here, and the screen stays
                            // as it is.
                            TextButton(
                                onClick = {
                                    runCatching {
                                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(model.publicPage)))
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text("Buka halaman unduhan") }
                        }
                        else UpdatePanel(model, state)
                    }
                }
            } else LaunchWelcome(
                label = model.label,
                slug = model.slug,
                version = model.installedVersion,
                logoRes = logoRes,
                status = when {
                    // The cases are tried in order, so the earliest unmet step wins. First frame,
                    // then protected work with content not ready, then an unverified check. Next,
                    // a verified state shown for less than 650 ms displays the distribution line.
                    // After that the destination is loaded.
                    !autoCheckStarted -> "Selamat datang"
                    protectedWork && !contentReady -> "Memeriksa simpanan ujian…"
                    !state.verified -> "Memeriksa pembaruan…"
                    !verifiedShown.value -> if (model.playDistribution) {
                        "Pembaruan melalui Google Play"
                    } else {
                        "Versi aplikasi sudah terbaru"
                    }
                    else -> "Memuat halaman $destination…"
                },
            )
        }
    }
}

/**
 * Purely visual; the status text and whether it is shown at all are decided by UpdateGate. Any
 * slug other than the two listed uses the third gradient.
 */
@Composable
private fun LaunchWelcome(
    label: String,
    slug: String,
    version: String,
    @DrawableRes logoRes: Int,
    status: String,
) {
    // Each app slug gets its own gradient.
    val (primary, secondary, tertiary) = when (slug) {
        "cbt" -> Triple(Color(0xFF0B173B), Color(0xFF1D3B8C), Color(0xFF162957))
        "guru" -> Triple(Color(0xFF211D49), Color(0xFF493587), Color(0xFF263A72))
        else -> Triple(Color(0xFF0A3547), Color(0xFF0B706D), Color(0xFF154961))
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(primary, secondary, tertiary)))
            .safeDrawingPadding()
    ) {
        // Two faint circles are offset partly past opposite corners as background decoration.
        // Their 4.5% white keeps the text readable.
        Surface(
            Modifier.size(260.dp).offset(x = (-120).dp, y = (-100).dp).align(Alignment.TopStart),
            shape = CircleShape,
            color = Color.White.copy(alpha = .045f),
        ) {}
        Surface(
            Modifier.size(300.dp).offset(x = 130.dp, y = 120.dp).align(Alignment.BottomEnd),
            shape = CircleShape,
            color = Color.White.copy(alpha = .045f),
        ) {}
        Column(
            Modifier.align(Alignment.Center).padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The placeholder box keeps the column the same height with or without a logo, so the
            // status text does not jump.
            if (logoRes != 0) Image(
                painterResource(logoRes),
                contentDescription = "Logo SMKS Otomotif Waskita",
                modifier = Modifier.size(120.dp),
            ) else Box(Modifier.size(120.dp))
            Spacer(Modifier.height(8.dp))
            Text(
                label,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineMedium,
            )
            Text(
                "SMKS OTOMOTIF WASKITA",
                color = Color(0xFFE2E8FF),
                style = MaterialTheme.typography.labelLarge,
            )
            // When no school event is provided, the event title and tagline are omitted.
            LocalSchoolEvent.current?.let { event ->
                Text(
                    event.title,
                    color = Color(0xFFFFDE86),
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(
                    event.tagline,
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Spacer(Modifier.height(16.dp))
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = Color(0xFFFFD767),
                strokeWidth = 3.dp,
            )
            Text(status, color = Color.White, style = MaterialTheme.typography.bodyLarge)
        }
        Column(
            Modifier.align(Alignment.BottomCenter).padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Versi $version",
                color = Color.White.copy(alpha = .9f),
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                "© 2026 Andi Pratama, S.Kom.\nHak Cipta Dilindungi Undang-Undang.",
                color = Color.White.copy(alpha = .75f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Placed inside the dialog's spaced column, so each top-level element here gets the 20 dp gap. It
 * shows the required version, size and notes, and one action that moves through the steps
 * download, install and confirm.
 */
@Composable
private fun UpdatePanel(model: UpdateModel, state: UpdateState) {
    val context = LocalContext.current
    // Runs after the user returns from the unknown-sources settings screen. It checks the
    // permission again and either installs or reports the refusal to the model.
    val installPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (context.packageManager.canRequestPackageInstalls()) model.install(context)
        else model.permissionDenied()
    }
    // Track whether the activity is resumed, so installation continues only
    // once the user is back from the system settings screen.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Starts from the current lifecycle state, so a panel composed while already resumed does not
    // wait for the next lifecycle event.
    var resumed by remember { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, _ ->
            resumed = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // consumeAutoInstall is evaluated last, so thanks to short-circuit `&&` it is called only when
    // every other condition holds. Its result alone then decides whether this pass installs. The
    // effect runs again whenever autoInstall, resumed or checking changes.
    LaunchedEffect(state.autoInstall, resumed, state.checking) {
        if (
            state.autoInstall &&
            resumed &&
            state.downloaded &&
            !state.checking &&
            !state.installing &&
            model.consumeAutoInstall()
        ) {
            installOrRequestPermission(context, model, installPermission)
        }
    }
    // Android's install confirmation is continued only in the foreground. Coming back to the app
    // flips `resumed` and retries when confirmation is still pending.
    LaunchedEffect(state.confirmInstallation, resumed) {
        if (state.confirmInstallation && resumed) model.confirmInstallation(context)
    }

    Text(
        "Pembaruan diperlukan",
        style = MaterialTheme.typography.headlineMedium,
        fontWeight = FontWeight.Bold,
    )
    Text(
        "Perbarui aplikasi untuk melanjutkan. Akun dan data yang tersimpan tetap dipertahankan.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Surface(
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.primaryContainer,
    ) {
        Column(
            Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "Versi ${model.installedVersion} → ${state.version}",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            // The byte count is divided by 1,048,576 to get MiB. For example, 15,728,640 bytes
            // gives 15.0, shown as "15,0 MB" in the Indonesian locale.
            Text("Ukuran unduhan: ${state.size.div(1_048_576.0).oneDecimal()} MB")
        }
    }
    Text("Yang diperbarui", fontWeight = FontWeight.Bold)
    state.notes.forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium) }
    // With an issue title, an error card shows the title, message, code and possibly a storage
    // button. The let returns Unit, so the elvis branch runs only when there is no issue title,
    // and then a lone message is shown in the primary colour.
    state.issueTitle?.let { title ->
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.errorContainer,
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(title, fontWeight = FontWeight.Bold)
                state.message?.let { Text(it) }
                state.diagnostic?.let { code ->
                    Text("Kode bantuan: $code", style = MaterialTheme.typography.bodySmall)
                }
                // Shown only when the model flags a lack of storage space. It opens the system
                // storage screen, and a failure to open it is ignored.
                if (state.manageStorage) OutlinedButton(onClick = {
                    runCatching {
                        context.startActivity(Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS))
                    }
                }) { Text("Buka pengaturan ruang penyimpanan") }
            }
        }
    } ?: state.message?.let { message ->
        Text(
            message,
            color = MaterialTheme.colorScheme.primary,
        )
    }

    // The checks go in priority order: an incompatible Android version hides all actions, a
    // running download shows progress, and only otherwise is the action button shown.
    if (state.incompatible) {
        Text(
            "Versi ini memerlukan Android yang lebih baru. Hubungi sekolah untuk bantuan perangkat yang sesuai.",
            color = MaterialTheme.colorScheme.error,
        )
    } else if (state.progress != null) {
        // Progress is a percentage scaled to the indicator's range of 0 to 1; for example, 45
        // becomes 0.45.
        LinearProgressIndicator(
            progress = { state.progress!! / 100f },
            modifier = Modifier.fillMaxWidth(),
        )
        Text("Mengunduh pembaruan… ${state.progress}%")
        Text(
            "Biarkan aplikasi terbuka sampai unduhan selesai.",
            style = MaterialTheme.typography.bodySmall,
        )
    } else {
        // One button covers every step, checked in this order: a pending Android confirmation,
        // then downloading if nothing is downloaded yet, then installing. It is disabled while
        // installing or checking, so it cannot start a second action.
        Button(
            onClick = {
                if (state.confirmInstallation) model.confirmInstallation(context)
                else if (!state.downloaded) model.download()
                else installOrRequestPermission(context, model, installPermission)
            },
            enabled = !state.installing && !state.checking,
            modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
        ) {
            Text(
                when {
                    state.installing -> "Menyiapkan pemasangan…"
                    state.confirmInstallation -> "Lanjutkan pemasangan Android"
                    state.downloaded -> "Pasang pembaruan"
                    else -> "Perbarui sekarang"
                },
            )
        }
        if (state.downloaded) Text(
            "Jika Android meminta izin, aktifkan “Izinkan dari sumber ini”, lalu kembali untuk memasang pembaruan.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // Re-check and the download page are hidden during a download or an install, so neither can be
    // started in the middle of one.
    if (state.progress == null && !state.installing) {
        OutlinedButton(
            onClick = { model.check(true) },
            enabled = !state.checking,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Periksa ulang") }
        TextButton(
            onClick = { openPublicPage(context, model) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Buka halaman unduhan") }
    }

}

/**
 * If installs from this app are already allowed, installs at once. Otherwise it opens this
 * package's unknown-sources settings through the launcher, whose result callback finishes the job.
 * If the settings screen cannot be started, the model is told the permission was denied.
 */
private fun installOrRequestPermission(
    context: Context,
    model: UpdateModel,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    if (context.packageManager.canRequestPackageInstalls()) {
        model.install(context)
        return
    }
    try {
        launcher.launch(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(
                Uri.parse("package:${context.packageName}")
            )
        )
    } catch (_: Exception) {
        model.permissionDenied()
    }
}

/**
 * Unlike the retry screen's button, a failure to open the page here is reported to the model
 * through permissionDenied.
 */
private fun openPublicPage(context: Context, model: UpdateModel) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(model.publicPage)))
    } catch (_: Exception) {
        model.permissionDenied()
    }
}

/**
 * Formats with one decimal and the Indonesian comma separator, rounding half up; for example, 1.25
 * becomes "1,3".
 */
private fun Double.oneDecimal(): String =
    String.format(Locale.forLanguageTag("id-ID"), "%.1f", this)
