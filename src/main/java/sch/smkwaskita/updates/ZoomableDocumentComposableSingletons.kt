/*
 * Keeps two shared row labels, one for zooming out and one for zooming in. Each is built once
 * through composableLambdaInstance and cast back to a RowScope composable, so callers can pass it
 * straight in as row content.
 */
package sch.smkwaskita.updates

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Hands a composable block over as the untyped body that composableLambdaInstance expects.
private fun zoomRowContent(block: @Composable RowScope.() -> Unit): Any = block

@Suppress("UNCHECKED_CAST")
object ComposableSingletonsZoomableDocumentKt {
    internal val zoomOutText: @Composable RowScope.() -> Unit = composableLambdaInstance(
        677185079,
        false,
        zoomRowContent { Text("Perkecil") }
    ) as @Composable RowScope.() -> Unit

    /**
     * Uses its own key, distinct from the one zoomOutText passes.
     */
    internal val zoomInText: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1498799361,
        false,
        zoomRowContent { Text("Perbesar") }
    ) as @Composable RowScope.() -> Unit
}
