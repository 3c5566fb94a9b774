/*
 * Holds the app's brand colours and the shared Compose pieces built on them: a theme, the school
 * logo, a hero card, an app bar row, a footer and a login backdrop. WaskitaTheme maps the palette
 * onto Material roles. The other composables read the palette directly and take MaterialTheme
 * typography, so they are meant to sit inside WaskitaTheme. None of them keeps state.
 */
package sch.smkwaskita.cbt

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import sch.smkwaskita.updates.LocalSchoolEvent

/**
 * Fixed palette that the theme maps onto Material roles; the hero, brand, footer and backdrop also
 * read it directly and bypass the theme.
 */
object Waskita {
    val ink = Color(0xFF172442)
    val blue = Color(0xFF2445AB)
    val navy = Color(0xFF101B3E)
    val gold = Color(0xFFFFD54A)
    val paper = Color(0xFFF4F7FC)
    val muted = Color(0xFF637592)
    val red = Color(0xFFB33145)
    val amber = Color(0xFF916015)
    val green = Color(0xFF087F64)
    val line = Color(0xFFE1E8F4)
}

@Composable
fun WaskitaTheme(content: @Composable () -> Unit) {
    // Only the colour scheme is set here; typography and shapes stay those of the enclosing
    // MaterialTheme.
    MaterialTheme(
        // Inside an active school event, SchoolEventTheme's colours stay.
        colorScheme = if (LocalSchoolEvent.current != null) MaterialTheme.colorScheme else lightColorScheme(
            primary = Waskita.blue,
            secondary = Waskita.navy,
            tertiary = Waskita.amber,
            background = Waskita.paper,
            onBackground = Waskita.ink,
            surface = Color.White,
            onSurface = Waskita.ink,
            onSurfaceVariant = Waskita.muted,
            outlineVariant = Waskita.line,
            error = Waskita.red,
        ),
        content = content,
    )
}

@Composable
fun SchoolLogo(modifier: Modifier = Modifier) {
    // The string is the image's content description for accessibility; callers set the size
    // through the modifier.
    Image(painterResource(R.drawable.school_logo), "Logo SMKS Otomotif Waskita", modifier)
}

/**
 * Navy card at the head of a screen; its content is white on blue. A rich hero first shows the
 * school logo and name.
 */
@Composable
fun WaskitaHero(rich: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    // Clip comes before background, so the gradient fills only the rounded shape; padding comes
    // after, so the gradient also lies under the padded edge.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(28.dp))
            .background(Brush.linearGradient(listOf(Waskita.navy, Waskita.blue))).padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The branded row is the first child and shares the 10 dp spacing, so the caller's content
        // starts below it.
        if (rich) Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            SchoolLogo(Modifier.size(48.dp))
            Column {
                Text("CBT Waskita", color = Color.White, style = MaterialTheme.typography.titleMedium)
                Text("SMKS Otomotif Waskita", color = Color(0xFFD6E1FF), style = MaterialTheme.typography.bodySmall)
            }
        }
        content()
    }
}

/**
 * App bar row: logo and name, then the optional action and the account button.
 */
@Composable
fun WaskitaBrand(action: (@Composable () -> Unit)? = null, onAccount: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        SchoolLogo(Modifier.size(36.dp))
        // Weight 1 gives the name all remaining width, which pushes the action and the account
        // button to the right end.
        Text("CBT Waskita", Modifier.weight(1f), color = Waskita.navy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        action?.invoke()
        // The account button appears only when a handler is given; its label is drawn by
        // accountButtonContent inside the button's row scope.
        onAccount?.let { TextButton(it) { ComposableSingletons.accountButtonContent(this) } }
    }
}

@Composable
fun WaskitaFooter() {
    // The version comes from BuildConfig at build time, so the footer shows the installed build.
    Text(
        "CBT Waskita ${BuildConfig.VERSION_NAME} · SMKS Otomotif Waskita",
        Modifier.fillMaxWidth(),
        color = Waskita.muted,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * Faint blue wash and gold disc behind the login screen.
 */
@Composable
fun ExamLoginBackdrop() {
    Canvas(Modifier.fillMaxSize()) {
        // The wash fades from 10% blue to transparent over the top 45% of the height and stays
        // transparent below that.
        drawRect(Brush.verticalGradient(listOf(Waskita.blue.copy(alpha = .10f), Color.Transparent), endY = size.height * .45f))
        // The disc is centred on the top-right corner, so at most a quarter of its 150 dp radius
        // shows.
        drawCircle(Waskita.gold.copy(alpha = .10f), radius = 150.dp.toPx(), center = Offset(size.width, 0f))
    }
}
