package sch.smkwaskita.cbt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsQuestionCardKt {
    /**
     * RowScope receiver: this label fills a row-shaped content slot.
     */
    internal val `lambda$1609910518`: @Composable RowScope.() -> Unit = {
        Text(text = "Muat ulang lampiran")
    }
}
