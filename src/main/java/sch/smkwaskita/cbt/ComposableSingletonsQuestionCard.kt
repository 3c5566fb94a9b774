/*
 * Holds the attachment reload text as one shared lambda that runs only in row-scoped content.
 */
package sch.smkwaskita.cbt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsQuestionCardKt {
    internal val reloadAttachmentText: @Composable RowScope.() -> Unit = {
        Text(text = "Muat ulang lampiran")
    }
}
