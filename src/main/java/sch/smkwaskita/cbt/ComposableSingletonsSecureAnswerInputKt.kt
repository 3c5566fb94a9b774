/*
 * Holds five fixed text labels as static RowScope composable lambdas. The object initialises them
 * once, so every caller shares the same instances. The two arrow keys use 22 sp and the close
 * label uses 12 sp.
 */
package sch.smkwaskita.cbt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsSecureAnswerInputKt {
    @JvmField
    val cursorLeftKeyText: @Composable RowScope.() -> Unit = { Text(text = "←", fontSize = 22.sp) }

    @JvmField
    val indonesianLayoutText: @Composable RowScope.() -> Unit = { Text(text = "Indonesia \u00b7 ABC") }

    @JvmField
    val arabicLayoutText: @Composable RowScope.() -> Unit = {
        Text(text = "Arab \u00b7 \u0627\u0644\u0639\u0631\u0628\u064a\u0629")
    }

    @JvmField
    val cursorRightKeyText: @Composable RowScope.() -> Unit = { Text(text = "→", fontSize = 22.sp) }

    @JvmField
    val closeKeyboardText: @Composable RowScope.() -> Unit = { Text(text = "Tutup", fontSize = 12.sp) }
}
