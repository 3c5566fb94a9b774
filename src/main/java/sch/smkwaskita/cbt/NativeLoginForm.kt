/*
 * Draws the student login screen: a hero, a card holding the username and password fields, a
 * submit button, optional alternate sign-in and password recovery controls, then notices and a
 * footer. Typed text and the visibility flags live in local remembered state, and the caller owns
 * LoginState, whose busy flag locks the inputs and shows spinners and whose status is shown as a
 * notice. Both the button and the keyboard Done action go through submit(), which clears the
 * password and hides the keyboard before handing the trimmed username and password to onLogin. The
 * environment decides whether the demo notice shows or the alternate sign-in and recovery controls
 * do.
 */
package sch.smkwaskita.cbt

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import sch.smkwaskita.environment.SchoolEnvironment

@Suppress("LongMethod", "CyclomaticComplexMethod")
@Composable
fun NativeLoginForm(
    state: LoginState,
    enabled: Boolean,
    onLogin: (String, String) -> Unit,
    onCredential: (Boolean) -> Unit = {},
) {
    // Form state is kept with remember, so it lasts only while this composable stays in
    // composition and is rebuilt empty if it leaves.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    // Set by the recovery button and reset by the dialog's close callback; the dialog itself is
    // drawn at the end of this function.
    var showRecovery by remember { mutableStateOf(false) }
    val keyboard = LocalSoftwareKeyboardController.current
    val context = LocalContext.current
    // Resolved once, from the context seen at first composition, and reused on later
    // recompositions.
    val environment = remember { SchoolEnvironment.current(context) }
    // Recomputed on every recomposition. A username of only spaces is blank and blocks login, but
    // a password of a single space is not empty and is allowed.
    val canLogin = enabled && !state.busy &&
        username.isNotBlank() && password.isNotEmpty()

    // Shared by the button and the IME Done action. The guard is needed because Done can fire even
    // while the button is disabled, for example while busy or with an empty field.
    fun submit() {
        if (!canLogin) return
        // The value is copied before the field is cleared, so onLogin still gets what was typed.
        val submittedPassword = password
        // membersihkan field password lebih dulu sebelum login dipanggil.
        password = ""
        showPassword = false
        // `keyboard` may be null when no software keyboard controller is present, so hiding is
        // skipped then.
        keyboard?.hide()
        // Only the submitted username is trimmed; the field keeps its spaces and is not cleared,
        // so it is still filled in after a failed login.
        onLogin(username.trim(), submittedPassword)
    }

    WaskitaHero(true) {}

    Spacer(Modifier.height(20.dp))

    // Aksen gradien biru ke emas di atas kartu.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .animateContentSize(),
        shape = RoundedCornerShape(28.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
    ) {
        // A thin strip at the top edge of the card, filled with a horizontal blue-to-gold
        // gradient.
        Box(
            Modifier
                .fillMaxWidth()
                .height(4.dp)
                .background(Brush.horizontalGradient(listOf(Waskita.blue, Waskita.gold)))
        )
        Column(
            modifier = Modifier.padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "Masuk ke akun siswa",
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                "Satu akun untuk jadwal dan ujian Anda.",
                style = MaterialTheme.typography.bodyMedium,
                color = Waskita.muted,
            )

            // An edit whose UTF-8 encoding is longer than 254 bytes is ignored as a whole, so an
            // overlong paste leaves the field unchanged rather than cut short. 254 ASCII letters
            // are accepted, while 128 two-byte characters such as "é" come to 256 bytes and are
            // refused.
            OutlinedTextField(
                value = username,
            onValueChange = { value ->
                if (value.toByteArray(Charsets.UTF_8).size <= 254) {
                    username = value
                }
            },
                label = { Text("Username") },
                placeholder = { Text("Username") },
                leadingIcon = { CbtIcon("user", Waskita.muted, Modifier.size(18.dp)) },
                singleLine = true,
                enabled = !state.busy,
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color(0xFFF4F7FD),
                    focusedBorderColor = Waskita.blue,
                ),
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    imeAction = ImeAction.Next,
                ),
                modifier = Modifier.fillMaxWidth(),
            )

            // Same rule as the username with a 1024-byte limit. Done on this field calls submit(),
            // which applies the canLogin check.
            OutlinedTextField(
                value = password,
            onValueChange = { value ->
                if (value.toByteArray(Charsets.UTF_8).size <= 1024) {
                    password = value
                }
            },
                label = { Text("Password") },
                leadingIcon = { CbtIcon("lock", Waskita.muted, Modifier.size(18.dp)) },
                singleLine = true,
                enabled = !state.busy,
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color(0xFFF4F7FD),
                    focusedBorderColor = Waskita.blue,
                ),
                visualTransformation = if (showPassword) {
                    // Toggled by the trailing text button. submit() sets it back to hidden, so the
                    // next password starts masked.
                    VisualTransformation.None
                } else {
                    PasswordVisualTransformation()
                },
                trailingIcon = {
                    TextButton(
                        onClick = { showPassword = !showPassword },
                        enabled = !state.busy,
                        contentPadding = PaddingValues(8.dp),
                    ) {
                        Text(
                            when {
                                showPassword -> "Sembunyikan"
                                else -> "Lihat"
                            },
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { submit() }),
                modifier = Modifier.fillMaxWidth(),
            )

            // Enabled only through canLogin, so it stays off while busy, while login is disabled,
            // or while either field fails its check.
            Button(
                onClick = { submit() },
                enabled = canLogin,
                shape = RoundedCornerShape(16.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 54.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The spinner shows only while busy and the arrow only when not busy, so the
                    // two never appear together.
                    when {
                        state.busy -> {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp
                            )
                        }
                        else -> Unit
                    }
                    Text(
                        when {
                            state.busy -> "Sedang masuk…"
                            else -> "Masuk"
                        },
                    )
                    if (!state.busy) {
                        CbtIcon("arrow", Color.White, Modifier.size(18.dp))
                    }
                }
            }

            // Hidden in the demo environment. These buttons ignore the typed fields and depend
            // only on enabled and busy, not on canLogin.
            if (!environment.isDemo) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                ) {
                    HorizontalDivider(Modifier.weight(1f), color = Waskita.line)
                    Text(
                        "atau masuk dengan",
                        style = MaterialTheme.typography.bodySmall,
                        color = Waskita.muted,
                    )
                    HorizontalDivider(Modifier.weight(1f), color = Waskita.line)
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The Google option passes true to onCredential.
                    OutlinedButton(
                        onClick = { onCredential(true) },
                        enabled = enabled && !state.busy,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp),
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            CbtIcon("login", Waskita.blue, Modifier.size(18.dp))
                            Column(
                                verticalArrangement = Arrangement.spacedBy(1.dp),
                            ) {
                                Text(
                                    "Google",
                                    style = MaterialTheme.typography.labelMedium,
                                    fontWeight = FontWeight.Bold,
                                )
                                Text(
                                    "Pilih akun",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = Waskita.muted,
                                )
                            }
                        }
                    }
                    // The Apple option passes false to onCredential, so the caller tells the two
                    // options apart by this flag alone.
                    OutlinedButton(
                        onClick = { onCredential(false) },
                        enabled = enabled && !state.busy,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp),
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            CbtIcon("settings", Color.Black, Modifier.size(18.dp))
                            Column(
                                verticalArrangement = Arrangement.spacedBy(1.dp),
                            ) {
                                Text(
                                    "Apple",
                                    style = MaterialTheme.typography.labelMedium,
                                    fontWeight = FontWeight.Bold,
                                )
                                Text(
                                    "Sandi / passkey",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = Waskita.muted,
                                )
                            }
                        }
                    }
                }
            }

        // A second busy indicator inside the card, shown alongside the spinner in the submit
        // button.
        if (state.busy) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        // Like the alternate sign-in row, recovery is offered only outside the demo environment
        // and only when not busy.
        if (!environment.isDemo) {
            TextButton(
                onClick = { showRecovery = true },
                enabled = enabled && !state.busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Lupa password?") }
        }
        }
    }

    // The reviewer-account notice replaces the alternate sign-in and recovery controls in the demo
    // environment.
    if (environment.isDemo) {
        Spacer(Modifier.height(12.dp))
        CbtNotice(
            "Akun peninjau · data contoh terpisah dari data sekolah.",
        )
    }

    // Nothing is shown when status is null.
    state.status?.let { msg ->
        Spacer(Modifier.height(16.dp))
        // The tone depends on an exact string match. Only this logout sentence is shown as
        // Success; any other message, including differently worded good news, is shown as Error.
        val loggedOut = msg == "Anda sudah keluar dari aplikasi."
        CbtNotice(
            msg,
            tone = if (loggedOut) NoticeTone.Success else NoticeTone.Error,
        )
    }

    // Shown whenever the caller passes enabled = false. The fields stay editable, but every login
    // path stays off.
    if (!enabled) {
        Spacer(Modifier.height(16.dp))
        CbtNotice("Login dinonaktifkan pada build pengujian ini.")
    }

    Spacer(Modifier.height(24.dp))
    WaskitaFooter()

    // Drawn after the rest of the screen while the flag is set. Closing it clears the flag, which
    // removes it from composition.
    if (showRecovery) {
        NativePasswordRecovery(close = { showRecovery = false })
    }
}
