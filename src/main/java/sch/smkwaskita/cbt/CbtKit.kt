/*
 * Shared Compose pieces for the exam screens: cards, labels, notices and rows drawn in Waskita
 * colours, plus an alert dialog that joins window protection. Each icon in these pieces is drawn
 * through CbtIcon as a text symbol, so its size comes from the Box it sits in. ExamAlertDialog
 * reads LocalExamWindowProtection to register its own dialog window for as long as it shows. With
 * no provider, that value is null and the dialog window stays unregistered.
 */
package sch.smkwaskita.cbt

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider

/**
 * Protection of the activity window, provided while the app is composed; exam dialogs put their
 * own window under it too.
 */
val LocalExamWindowProtection = staticCompositionLocalOf<ExamWindowProtection?> { null }

/**
 * Plain text symbols stand for the icons; an unknown name draws a dot. The symbol scales to the
 * size the modifier gives, 24dp by default.
 */
@Composable
fun CbtIcon(name: String, tint: Color = LocalContentColor.current, modifier: Modifier = Modifier) {
    // Matching is exact and case-sensitive, and "person" and "user" share one symbol.
    val symbol = when (name) {
        "arrow" -> "→"
        "back" -> "←"
        "book" -> "☰"
        "calendar" -> "▦"
        "check" -> "✓"
        "clock" -> "◷"
        "lock" -> "⚿"
        "login" -> "⇥"
        "logout" -> "⇤"
        "notice" -> "!"
        "person", "user" -> "◉"
        "refresh" -> "↻"
        "settings" -> "⚙"
        else -> "•"
    }
    // The caller's modifier comes first, so a size it sets fixes the constraints and this 24dp
    // cannot override it; CbtPanel and CbtNotice pass 20dp this way.
    Box(modifier.size(24.dp), contentAlignment = Alignment.Center) {
        // StepBased autosize picks the largest font step at which the one line still fits the box,
        // which is how the symbol follows the box size.
        Text(symbol, color = tint, fontWeight = FontWeight.Bold, maxLines = 1, autoSize = TextAutoSize.StepBased())
    }
}

/**
 * The fill defaults to the tone at 10% alpha, so text and background stay matched unless fill is
 * given. RoundedCornerShape(50) means 50 percent, which gives fully rounded ends.
 */
@Composable
fun CbtPill(text: String, tone: Color = Waskita.blue, fill: Color = tone.copy(alpha = .1f)) {
    Surface(shape = RoundedCornerShape(50), color = fill) {
        Text(text, Modifier.padding(horizontal = 10.dp, vertical = 4.dp), color = tone, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * A white card with an icon-and-title header. The content lambda runs in the same Column after the
 * header, so it also gets the 12dp spacing.
 */
@Composable
fun CbtPanel(title: String, icon: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                CbtIcon(icon, Waskita.blue, Modifier.size(20.dp))
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            }
            content()
        }
    }
}

/**
 * A positional true second argument marks success; otherwise the tone defaults to Info.
 */
@Composable
fun CbtNotice(message: String, success: Boolean = false, tone: NoticeTone = if (success) NoticeTone.Success else NoticeTone.Info) {
    // This when has no else branch, so a new NoticeTone value needs its own colour here before the
    // code compiles.
    val color = when (tone) {
        NoticeTone.Info -> Waskita.blue
        NoticeTone.Success -> Waskita.green
        NoticeTone.Warning -> Waskita.amber
        NoticeTone.Error -> Waskita.red
    }
    // Background and border both come from the tone colour, at 8% and 25% alpha.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = color.copy(alpha = .08f), border = BorderStroke(1.dp, color.copy(alpha = .25f))) {
        Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Only Success shows the check mark; Info, Warning and Error all show the notice
            // symbol.
            CbtIcon(if (tone == NoticeTone.Success) "check" else "notice", color, Modifier.size(20.dp))
            Text(message, color = Waskita.ink, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
fun CbtDataRow(label: String, value: String, icon: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        CbtIcon(icon, Waskita.blue)
        // weight(1f) gives the text column the width left after the icon, so a long value wraps
        // inside the row.
        Column(Modifier.weight(1f)) {
            Text(label, color = Waskita.muted, style = MaterialTheme.typography.bodySmall)
            Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Header icon button; the label is read by screen readers and a positive badge shows the count.
 */
@Composable
fun CbtHeaderAction(label: String, onClick: () -> Unit, badge: Int, icon: @Composable () -> Unit) {
    IconButton(onClick, Modifier.semantics { contentDescription = label }) {
        // The badge shows the plain number with no cap, so 120 shows as "120".
        BadgedBox({ if (badge > 0) Badge { Text("$badge") } }) { icon() }
    }
}

/**
 * Both lazy-item helpers pass their LazyItemScope receiver on to busyIndicator and footer in
 * ComposableSingletonsPasswordRecoveryKt, so they can only be called inside a lazy list item.
 */
@Composable
fun LazyItemScope.CbtBusy() = ComposableSingletonsPasswordRecoveryKt.busyIndicator(this)

@Composable
fun LazyItemScope.CbtLegal() = ComposableSingletonsPasswordRecoveryKt.footer(this)

/**
 * Shrinks the font until the text fits its lines.
 */
@Composable
fun AutoSizeText(text: String, maxLines: Int = 1) {
    Text(text, maxLines = maxLines, autoSize = TextAutoSize.StepBased())
}

/**
 * AlertDialog whose window is registered with LocalExamWindowProtection while it shows, so the
 * dialog is secured and masked like the activity window.
 */
@Composable
fun ExamAlertDialog(
    onDismissRequest: () -> Unit,
    confirm: @Composable () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    dismiss: (@Composable () -> Unit)? = null,
) {
    // Registration happens inside the text slot because that content is composed within the
    // dialog's own window, where the parent of LocalView is the DialogWindowProvider. Code
    // composed outside the AlertDialog call would only reach the activity's view.
    AlertDialog(onDismissRequest, confirm, dismissButton = dismiss, title = title, text = {
        val protection = LocalExamWindowProtection.current
        val window = (LocalView.current.parent as? DialogWindowProvider)?.window
        DisposableEffect(protection, window) {
            // When no protection is provided or no dialog window is found, unregister does
            // nothing, so onDispose can always call it. The effect is keyed on both values, so a
            // change unregisters the old window before registering again.
            val unregister = if (protection != null && window != null) protection.register(window) else ({})
            onDispose { unregister() }
        }
        text()
    })
}
