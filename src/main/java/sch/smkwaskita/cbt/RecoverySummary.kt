/*
 * Shows a tappable outlined card summing up the answers saved on the phone for an exam, and calls
 * onOpen when any part of it is tapped. One accent color, amber or blue, tints the card
 * background, border, icon and the "Rincian" label at different strengths. The left slot shows a
 * spinner while checking is true and an icon otherwise, and the status text is picked from the
 * three flags.
 */
package sch.smkwaskita.cbt

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun RecoverySummary(
    checking: Boolean,
    protectsWork: Boolean,
    recovered: Boolean,
    onOpen: () -> Unit,
) {
    // Amber appears only when there is work to protect that has not been recovered;
    // protectsWork=true with recovered=true gives blue.
    val color = if (protectsWork && !recovered) Waskita.amber else Waskita.blue
    OutlinedCard(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.outlinedCardColors(containerColor = color.copy(alpha = .06f)),
        border = BorderStroke(1.dp, color.copy(alpha = .25f)),
    ) {
        // The minimum height of 56dp keeps the card the same size when the status text shrinks to
        // one line.
        Row(
            Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spinner and the icon are both 20dp, so switching between them does not move the
            // text.
            if (checking) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            else CbtIcon("refresh", color, Modifier.size(20.dp))
            // The text gets all remaining width through weight(1f) and is cut to two lines, so
            // "Rincian" stays visible.
            Text(
                when {
                    checking -> "Memeriksa simpanan ujian"
                    protectsWork -> "Periksa ujian sebelumnya"
                    recovered -> "Simpanan lama diamankan"
                    else -> "Simpanan jawaban di HP"
                },
                Modifier.weight(1f),
                color = Waskita.ink,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text("Rincian", color = color, style = MaterialTheme.typography.labelLarge)
        }
    }
}
