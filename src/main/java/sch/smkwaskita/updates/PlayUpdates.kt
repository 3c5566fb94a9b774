/*
 * Shows a mandatory-update dialog that cannot be dismissed, driven by the state of a
 * PlayUpdateModel. The composable tells the model whether work must not be interrupted, starts
 * periodic checks while the screen is resumed, and tracks the resumed state itself. The dialog
 * appears only when the app is ready, idle and resumed, and the model state says an update is
 * required.
 */
package sch.smkwaskita.updates

import android.content.Context
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay

@Composable fun PlayUpdateGate(protectedWork: Boolean, ready: Boolean, model: PlayUpdateModel = viewModel()) {
    // Through rememberUpdatedState, the running loop and the click lambdas read the current
    // protect value without restarting the effect.
    val s by model.state.collectAsStateWithLifecycle(); val life = LocalLifecycleOwner.current.lifecycle; val ctx = LocalContext.current; val protect by rememberUpdatedState(protectedWork || !ready)
    // SideEffect runs after every successful composition, so the model always holds the latest
    // flag; not being ready counts as protected.
    SideEffect { model.protect(protectedWork || !ready) }
    // A change in any key cancels the running loop and starts a new effect.
    LaunchedEffect(life, ready, protectedWork) {
        // While resumed, check at once and then every five minutes unless protected work is running.
        if (ready && !protectedWork) life.repeatOnLifecycle(Lifecycle.State.RESUMED) { model.check(true); while (true) { delay(300_000); if (!protect) model.check() } }
    }
    // The value starts from the current lifecycle state. The observer updates it on every
    // lifecycle event and is removed on dispose or when the lifecycle changes.
    val resumed by remember { mutableStateOf(life.currentState.isAtLeast(Lifecycle.State.RESUMED)) }.also { state -> DisposableEffect(life) {
        val o = LifecycleEventObserver { _, _ -> state.value = life.currentState.isAtLeast(Lifecycle.State.RESUMED) }; life.addObserver(o); onDispose { life.removeObserver(o) }
    } }
    // The empty onDismissRequest and these properties keep the dialog open. openStore receives a
    // predicate that reads the current state each time the model calls it.
    if (ready && !protectedWork && resumed && s.required) AlertDialog(onDismissRequest = {}, confirmButton = { TextButton(onClick = { model.openStore(ctx) { !protect && life.currentState.isAtLeast(Lifecycle.State.RESUMED) } }) { Text("Perbarui") } },
        dismissButton = { TextButton(onClick = { model.check(true) }, enabled = !s.checking) { Text(if (s.checking) "Memeriksa…" else "Periksa kembali") } },
        title = { Text("Pembaruan wajib") },
        text = { Text(s.message ?: "Versi terbaru sudah tersedia untuk akun Google Play Anda. Perbarui aplikasi agar dapat melanjutkan. Akun dan simpanan aplikasi tetap dipertahankan; tidak perlu menghapus aplikasi.") },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false))
}
