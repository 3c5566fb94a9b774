/*
 * Builds an exam answer field that takes text only from an on-screen keyboard drawn in Compose,
 * wrapping a native SecureAnswerEdit view. SecureAnswerInput creates that view and registers it
 * with an AnswerKeyboardController, which holds the current target and whether the keyboard is
 * visible. SecureExamKeyboard reads the controller's target and sends each key press to it through
 * key(text, repeat). The controller is shared through LocalAnswerKeyboard when a parent provides
 * one; otherwise each input keeps its own controller and draws the keyboard below itself. ExamKey
 * and RepeatBackspaceKey draw the individual keys, and the backspace key adds press-and-hold
 * repeat.
 */
package sch.smkwaskita.cbt

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A null default means no parent supplies a controller, so each SecureAnswerInput falls back to
 * its own controller and draws its keyboard inline.
 */
internal val LocalAnswerKeyboard = staticCompositionLocalOf<AnswerKeyboardController?> { null }

/**
 * Shows the answer editor, a code-point counter and a show/hide toggle; value is pushed into the
 * editor on every recomposition, and edits come back through onChange.
 */
@Composable
fun SecureAnswerInput(
    value: String,
    enabled: Boolean,
    onChange: (String) -> Unit
) {
    // Held as state so it can be filled in from the AndroidView factory. It stays null until the
    // factory runs, and until then showKeyboard does not call show and the target checks below
    // compare against null.
    var input by remember { mutableStateOf<SecureAnswerEdit?>(null) }
    val fallbackController = remember { AnswerKeyboardController() }
    val sharedController = LocalAnswerKeyboard.current
    // The fallback is remembered even when a shared controller exists, so switching between the
    // two keeps the same fallback instance.
    val controller = sharedController ?: fallbackController
    val bringIntoView = remember { BringIntoViewRequester() }
    val coroutineScope = rememberCoroutineScope()
    // Points the controller at this editor, then waits 160 ms before scrolling the card into view.
    fun showKeyboard() {
        input?.let(controller::show)
        coroutineScope.launch {
            delay(160)
            bringIntoView.bringIntoView()
        }
    }
    // Keyed on input, so it is disposed when the editor instance changes or the field leaves
    // composition.
    DisposableEffect(input) {
        val editor = input
        // Hides only while this editor is still the target, so disposing one field does not close
        // a shared keyboard that another field now drives.
        onDispose { if (controller.target == editor) controller.hide() }
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        Text("Jawaban Anda", style = MaterialTheme.typography.labelLarge)
        OutlinedCard(
            Modifier.fillMaxWidth().bringIntoViewRequester(bringIntoView),
            colors = CardDefaults.outlinedCardColors(containerColor = Color(0xFFF7F9FE))
        ) {
            // The factory runs once and records the created editor in input; update runs on each
            // recomposition and passes the latest onChange, enabled flag and value to the view.
            AndroidView(
                modifier = Modifier.fillMaxWidth().heightIn(min = 140.dp, max = 190.dp),
                factory = { context ->
                    SecureAnswerEdit(context).also { editor ->
                        input = editor
                        // Show the exam keyboard when the editor gains focus or is tapped.
                        editor.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) showKeyboard() }
                        // Unlike the focus listener, a tap reopens the keyboard only while the
                        // editor is enabled.
                        editor.setOnClickListener { if (editor.isEnabled) showKeyboard() }
                    }
                },
                update = { editor ->
                    editor.setAnswerChanged(onChange)
                    editor.isEnabled = enabled
                    editor.render(value)
                }
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Counts Unicode code points rather than UTF-16 units, so a character outside the
            // Basic Multilingual Plane counts once: "a" plus one emoji has length 3 but shows 2.
            Text(
                "${value.codePointCount(0, value.length)} / 10.000",
                color = Waskita.muted,
                style = MaterialTheme.typography.labelSmall
            )
            // Both the action and the label check that the controller is visible and that its
            // target is this editor. A shared keyboard that is open for another field therefore
            // reads as hidden here.
            TextButton(
                onClick = {
                    if (controller.visible && controller.target == input) controller.hide() else showKeyboard()
                },
                enabled = enabled
            ) {
                Text(
                    if (controller.visible && controller.target == input) "Sembunyikan keyboard"
                    else "Tampilkan keyboard"
                )
            }
        }
        // Only the standalone fallback controller draws its own keyboard here.
        if (sharedController == null && controller.visible) {
            // With a shared controller, the keyboard is expected to be drawn by whoever provides
            // LocalAnswerKeyboard.
            SecureExamKeyboard(controller, enabled)
        }
    }
}

/** Compact exam keyboard with Indonesian, Arabic and symbol layouts, cursor movement and repeat-delete. */
@Composable
internal fun SecureExamKeyboard(
    controller: AnswerKeyboardController,
    enabled: Boolean
) {
    // Layout state is local to this keyboard, so it resets whenever the keyboard leaves
    // composition.
    var showLanguages by remember { mutableStateOf(false) }
    var arabic by remember { mutableStateOf(false) }
    var symbols by remember { mutableStateOf(false) }
    var shift by remember { mutableStateOf(false) }
    // Read once per composition; type() closes over this value, so a key press goes to whichever
    // editor was the target when the keyboard was last composed.
    val target = controller.target
    // Control keys such as "←", "⌫", "Spasi" and "↵" are sent as these same strings; key decides
    // what each one does.
    fun type(text: String, repeat: Int = 1) {
        if (enabled && target?.isEnabled == true) target.key(text, repeat)
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp),
        color = Color(0xFFE3E9F4),
        shadowElevation = 8.dp
    ) {
        Column(
            Modifier.padding(horizontal = 5.dp, vertical = 4.dp).widthIn(max = 850.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    TextButton(onClick = { showLanguages = !showLanguages }, enabled = enabled) {
                        Text(if (arabic) "Bahasa: Arab" else "Bahasa: Indonesia", fontSize = 12.sp)
                    }
                }
                // Cursor keys use only an arrow glyph, so the content description provides the
                // spoken label.
                TextButton(
                    onClick = { type("←") }, enabled = enabled, modifier = Modifier.width(44.dp)
                        .semantics { contentDescription = "Geser kursor ke kiri" },
                    contentPadding = PaddingValues(0.dp)
                ) { Text("←") }
                TextButton(
                    onClick = { type("→") }, enabled = enabled, modifier = Modifier.width(44.dp)
                        .semantics { contentDescription = "Geser kursor ke kanan" },
                    contentPadding = PaddingValues(0.dp)
                ) { Text("→") }
                // Hide stays active even when the keyboard is disabled, so a locked keyboard can
                // still be dismissed.
                TextButton(onClick = controller::hide, contentPadding = PaddingValues(horizontal = 8.dp)) {
                    Text("Sembunyikan keyboard")
                }
            }
            if (showLanguages) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Choosing either language also leaves symbol mode, so the chosen letter layout
                // shows at once.
                TextButton(onClick = { arabic = false; symbols = false; showLanguages = false }, enabled = enabled) { Text("Bahasa Indonesia") }
                TextButton(onClick = { arabic = true; symbols = false; showLanguages = false }, enabled = enabled) { Text("Bahasa Arab") }
            }
            // This extra row appears above the four symbol rows.
            if (symbols) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (symbol in listOf("°", "²")) {
                    TextButton(onClick = { type(symbol) }, enabled = enabled) { Text(symbol) }
                }
            }
            // The symbol layout has four rows and the letter layouts three, so the row that gets
            // backspace is index 3 for symbols and index 2 otherwise.
            val rows = if (symbols) listOf("1234567890", "<>[]{}\\|~^", "@#%&*()-+=", "\"'`:;/_!?$")
            else if (arabic) listOf("ضصثقفغعهخحج", "شسيبلاتنمك", "ظطذدزروىةء")
            else listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")
            rows.forEachIndexed { rowIndex, chars ->
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = if (rowIndex == 1) 12.dp else 0.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Shift appears only on the third Latin row. It is a toggle that stays on
                    // until pressed again and affects Latin letters only.
                    if (rowIndex == 2 && !symbols && !arabic) ExamKey(
                        "⇧", enabled, Modifier.weight(1.4f), accent = shift,
                        description = "Huruf besar"
                    ) { shift = !shift }
                    chars.forEach { char ->
                        val text = if (shift && !arabic && !symbols) char.toString().uppercase() else char.toString()
                        ExamKey(text, enabled, Modifier.weight(1f)) { type(text) }
                    }
                    // Backspace is added to the end of the last row of every layout.
                    if (rowIndex == rows.lastIndex) RepeatBackspaceKey(enabled, Modifier.weight(1.4f)) { repeat -> type("⌫", repeat) }
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                // Toggles between symbols and the current letter layout; the label shows the
                // layout it will switch to.
                ExamKey(if (symbols) "ABC" else "?123", enabled, Modifier.weight(1.5f), description = "Angka dan simbol") { symbols = !symbols }
                ExamKey(",", enabled, Modifier.weight(.8f)) { type(",") }
                ExamKey("Spasi", enabled, Modifier.weight(4f)) { type("Spasi") }
                ExamKey(".", enabled, Modifier.weight(.8f)) { type(".") }
                ExamKey("↵", enabled, Modifier.weight(1.5f), description = "Baris baru", accent = true) { type("↵") }
            }
        }
    }
}

@Composable
private fun RepeatBackspaceKey(enabled: Boolean, modifier: Modifier = Modifier, onDelete: (Int) -> Unit) {
    // Keeps the newest onDelete available to the gesture coroutine, which keeps running across
    // recompositions.
    val latestDelete = rememberUpdatedState(onDelete)
    val coroutineScope = rememberCoroutineScope()
    Surface(
        modifier = modifier.height(if (LocalConfiguration.current.screenHeightDp < 500) 48.dp else 50.dp)
            .semantics {
                role = Role.Button
                contentDescription = "Hapus karakter; tahan untuk menghapus cepat"
                // Gives accessibility services a click action that deletes one character, since
                // the pointer handler below is not a clickable modifier.
                if (enabled) onClick { latestDelete.value(1); true }
            }
            .pointerInput(enabled) {
        // Keyed on enabled, so the handler restarts when that flag changes; while disabled it
        // installs no gestures.
        if (!enabled) return@pointerInput
        // Set once holding has started repeat deletion, so the release is not counted as a tap.
        var repeated = false
        detectTapGestures(
            onPress = {
                repeated = false
                val repeatJob = coroutineScope.launch {
                    // Holding for 500 ms starts repeating, then one delete every 50 ms until
                    // release. A one-second hold deletes about 10 characters: at 500, 550 and so
                    // on up to 950 ms.
                    delay(500)
                    repeated = true
                    while (true) {
                        latestDelete.value(1)
                        delay(50)
                    }
                }
                tryAwaitRelease()
                repeatJob.cancel()
            },
            onTap = { if (!repeated) latestDelete.value(1) }
        )
    }, shape = RoundedCornerShape(7.dp), shadowElevation = 1.dp,
        color = if (enabled) Color.White else Color(0xFFEEF0F4)
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text("⌫", fontSize = 21.sp, fontWeight = FontWeight.Medium, color = if (enabled) Waskita.ink else Waskita.muted)
        }
    }
}

/**
 * Draws one key as a filled button; description defaults to the label and sets the spoken text,
 * and accent switches to the blue style.
 */
@Composable
private fun ExamKey(
    label: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    description: String = label,
    accent: Boolean = false,
    onClick: () -> Unit
) {
    val screenHeight = LocalConfiguration.current.screenHeightDp
    // Screens shorter than 500 dp get 48 dp keys instead of 50 dp, matching RepeatBackspaceKey.
    val compact = screenHeight < 500
    Button(
        onClick = onClick,
        modifier = modifier.height(if (compact) 48.dp else 50.dp)
            .semantics { contentDescription = description },
        enabled = enabled,
        shape = RoundedCornerShape(7.dp),
        elevation = ButtonDefaults.buttonElevation(defaultElevation = 1.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (accent) Waskita.blue else Color.White,
            contentColor = if (accent) Color.White else Waskita.ink
        ),
        contentPadding = PaddingValues(0.dp)
    ) {
        Text(
            label,
            fontSize = (if (label.length > 1) 14 else 21).sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1
        )
    }
}
