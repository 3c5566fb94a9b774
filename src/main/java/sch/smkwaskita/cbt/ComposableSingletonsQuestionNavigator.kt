/*
 * Builds the question navigator's legend as one shared lambda: a rounded chip per QuestionMark
 * entry, coloured by that mark, in a FlowRow so the chips wrap.
 */
package sch.smkwaskita.cbt

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsQuestionNavigatorKt {
    // Legend chips, one per question mark type.
    internal val legendChips: @Composable FlowRowScope.() -> Unit = {
        QuestionMark.entries
            .forEach { mark ->
                Surface(shape = RoundedCornerShape(8.dp), color = mark.paper) {
                    // Shows the symbol, a space, then the label, in the ink colour over the paper
                    // colour. Chips follow the order of entries, so a new entry gets a chip
                    // without changes here.
                    Text(
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
                        text = "${mark.symbol} ${mark.label}",
                        color = mark.ink,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
    }
}
