/*
 * Shows a full-screen dialog that guides password recovery through steps numbered by the view
 * model: an identity, an emailed six-digit code, a new password, and a finished state. Only the
 * raw field text lives in this composable; the step, busy flag, message and email target come from
 * PasswordRecoveryModel. Each primary button sends a named action with a JSON payload through
 * model.act. While model.busy is true, every input, both buttons and back-press dismissal are
 * disabled. Closing calls model.reset() before close().
 */
package sch.smkwaskita.cbt

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import org.json.JSONObject

@Composable
fun NativePasswordRecovery(close: () -> Unit) {
    // The fixed key stores this instance under one name in the nearest ViewModelStoreOwner, so the
    // step and message survive recomposition and configuration changes.
    val model: PasswordRecoveryModel = viewModel(key = "cbt.password.recovery")
    // These fields use remember rather than rememberSaveable, so typed text is lost on a
    // configuration change while the model's step is kept.
    var identity by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    // Keyed on model and close so the same lambda is reused until either changes. It reads busy
    // when it is called, so an outside tap or the Tutup button does nothing while a request is
    // running.
    val dismiss: () -> Unit = remember(model, close) {
        { if (!model.busy) { model.reset(); close() } }
    }
    // usePlatformDefaultWidth = false lets the Surface below fill the whole screen instead of the
    // platform's dialog width.
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(
            dismissOnBackPress = !model.busy,
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(Modifier.fillMaxSize(), color = Waskita.paper) {
            // safeDrawingPadding and imePadding keep the content clear of the system bars and the
            // keyboard. The lazy column scrolls when the content is taller than the screen.
            LazyColumn(
                Modifier
                    .safeDrawingPadding()
                    .imePadding()
                    .fillMaxSize(),
                contentPadding = PaddingValues(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                item {
                    Image(
                        painterResource(R.drawable.waskita_logo),
                        "Logo Sekolah Contoh",
                        Modifier.size(64.dp)
                    )
                }
                item { Text("Lupa kata sandi", style = MaterialTheme.typography.headlineSmall) }
                // Steps: 0 identity, 1 OTP code, 2 new password, 3 completed.
                when (model.step) {
                    0 -> item {
                        OutlinedTextField(
                            identity,
                            {
                                // Capped at 254 characters on every edit. Surrounding spaces are
                                // trimmed only when the value is sent at step 0.
                                identity = it.take(254)
                            },
                            Modifier.fillMaxWidth(),
                            enabled = !model.busy,
                            label = { Text("Username atau email") },
                            singleLine = true
                        )
                    }

                    1 -> {
                        item { Text("Periksa email ${model.target} dan folder spam.") }
                        item {
                            OutlinedTextField(
                                code,
                                {
                                    // Non-digits are dropped before the cap, so pasting "12 34-56"
                                    // gives "123456" and "1234567" gives "123456".
                                    code = it.filter(Char::isDigit).take(6)
                                },
                                Modifier.fillMaxWidth(),
                                enabled = !model.busy,
                                label = { Text("Kode OTP") },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                singleLine = true
                            )
                        }
                        item {
                            TextButton(
                                {
                                    // Clears the typed code before asking for a new one. The
                                    // resend action carries an empty payload.
                                    code = ""
                                    model.act("resend", JSONObject())
                                },
                                enabled = !model.busy
                            ) {
                                Text("Kirim ulang OTP")
                            }
                        }
                    }

                    2 -> {
                        item {
                            OutlinedTextField(
                                password,
                                {
                                    // Both password fields are capped at 1024 characters and
                                    // masked on screen.
                                    password = it.take(1024)
                                },
                                Modifier.fillMaxWidth(),
                                enabled = !model.busy,
                                label = { Text("Kata sandi baru") },
                                visualTransformation = PasswordVisualTransformation(),
                                singleLine = true
                            )
                        }
                        item {
                            OutlinedTextField(
                                confirmation,
                                {
                                    confirmation = it.take(1024)
                                },
                                Modifier.fillMaxWidth(),
                                enabled = !model.busy,
                                label = { Text("Ulangi kata sandi baru") },
                                visualTransformation = PasswordVisualTransformation(),
                                singleLine = true
                            )
                        }
                    }
                }
                // The busy indicator and the model's message follow the step fields, so they
                // appear in every step.
                if (model.busy) item { CbtBusy() }
                if (model.message.isNotBlank()) {
                    item {
                        // Only step 3 shows the message as a success; earlier steps, including
                        // errors, use the info tone.
                        CbtNotice(
                            model.message,
                            tone = if (model.step == 3) NoticeTone.Success
                            else NoticeTone.Info
                        )
                    }
                }
                // Step 3 has no primary button, which leaves only Tutup to leave the dialog.
                if (model.step < 3) {
                    item {
                        // Re-evaluated on each recomposition. At step 1, "12345" leaves the button
                        // disabled and "123456" enables it. At step 2, "   " fails the blank
                        // check, while "abc" typed in both fields passes.
                        val valid = when (model.step) {
                            0 -> identity.isNotBlank()
                            1 -> code.length == 6
                            else -> password.isNotBlank() &&
                                password == confirmation
                        }
                        Button(
                            {
                                when (model.step) {
                                    0 -> model.act(
                                        "start",
                                        JSONObject().put(
                                            "identity",
                                            identity.trim()
                                        )
                                    )

                                    1 -> model.act(
                                        "verify",
                                        JSONObject().put("code", code)
                                    )

                                    // Both password values are copied into the JSON before the
                                    // fields are cleared. If the model stays at step 2, the user
                                    // must retype both before the button enables again.
                                    2 -> {
                                        model.act(
                                            "complete",
                                            JSONObject()
                                                .put("password", password)
                                                .put("confirmation", confirmation)
                                        )
                                        password = ""
                                        confirmation = ""
                                    }
                                }
                            },
                            Modifier.fillMaxWidth(),
                            enabled = !model.busy && valid
                        ) {
                            // Indexed by step. The step < 3 guard limits the index to steps 0 to
                            // 2, which match the three labels.
                            Text(
                                listOf(
                                    "Kirim OTP ke email",
                                    "Verifikasi OTP",
                                    "Simpan kata sandi"
                                )[model.step]
                            )
                        }
                    }
                }
                // Present in every step and wired to the same dismiss lambda, so it also resets
                // the model and is disabled while busy.
                item {
                    OutlinedButton(
                        dismiss,
                        Modifier.fillMaxWidth(),
                        enabled = !model.busy
                    ) {
                        Text("Tutup")
                    }
                }
                item { CbtLegal() }
            }
        }
    }
}
