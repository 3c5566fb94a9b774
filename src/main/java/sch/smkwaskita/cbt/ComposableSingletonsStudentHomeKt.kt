/*
 * Holds four fixed composable content blocks as static fields. Three are RowScope lambdas for
 * row-scoped slots, and one is a plain lambda with no receiver. The object initialises each field
 * once, so every caller reuses the same lambda instance.
 */
package sch.smkwaskita.cbt

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsStudentHomeKt {
    @JvmField
    val refreshLabel: @Composable RowScope.() -> Unit = {
        CbtIcon(
            name = "refresh",
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text(text = "Muat ulang", style = MaterialTheme.typography.labelSmall)
    }

    @JvmField
    val showMoreText: @Composable RowScope.() -> Unit = { Text(text = "Tampilkan lainnya") }

    @JvmField
    val viewDetailLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Lihat detail")
        Spacer(Modifier.width(8.dp))
        CbtIcon(
            name = "arrow",
            modifier = Modifier.size(18.dp),
            tint = Color.White,
        )
    }

    @JvmField
    val calendarIcon: @Composable () -> Unit = {
        Box(
            modifier = Modifier.padding(16.dp),
        ) { CbtIcon(name = "calendar") }
    }
}
