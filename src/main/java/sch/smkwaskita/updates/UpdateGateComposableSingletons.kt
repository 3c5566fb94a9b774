/*
 * Holds shared composable bodies for an update screen: Indonesian row labels and two empty slots.
 * Each is built once by composableLambdaInstance when the object is first accessed, and is cast
 * back to its typed composable so callers can reuse the same instance.
 */
package sch.smkwaskita.updates

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Hands a composable block over as the untyped body that composableLambdaInstance expects.
private fun rowContent(block: @Composable RowScope.() -> Unit): Any = block

/**
 * Does the same widening as rowContent, for a body with no receiver.
 */
private fun content(block: @Composable () -> Unit): Any = block

@Suppress("UNCHECKED_CAST")
object ComposableSingletonsUpdateGateKt {
    /**
     * The integer is this field's key for composableLambdaInstance, and false is its tracked flag.
     * Every field in the object passes its own key, even where two labels match.
     */
    internal val checkAgainText: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1095907966,
        false,
        rowContent { Text("Periksa kembali") }
    ) as @Composable RowScope.() -> Unit

    internal val officialWebsiteHelpText: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -619741237,
        false,
        rowContent { Text("Bantuan / website resmi") }
    ) as @Composable RowScope.() -> Unit

    /**
     * Both empty bodies draw nothing, but they are separate instances with distinct keys.
     */
    internal val emptyContent: @Composable () -> Unit = composableLambdaInstance(
        1392469254,
        false,
        content { }
    ) as @Composable () -> Unit

    internal val otherEmptyContent: @Composable () -> Unit = composableLambdaInstance(
        1789107951,
        false,
        content { }
    ) as @Composable () -> Unit

    internal val manageStorageText: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -445514219,
        false,
        rowContent { Text("Kelola penyimpanan") }
    ) as @Composable RowScope.() -> Unit

    /**
     * Shows the same label as checkAgainText but is a separate instance with its own key.
     */
    internal val storageCheckAgainText: @Composable RowScope.() -> Unit = composableLambdaInstance(
        2058655459,
        false,
        rowContent { Text("Periksa kembali") }
    ) as @Composable RowScope.() -> Unit

    internal val websiteDownloadHelpText: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -2097038984,
        false,
        rowContent { Text("Bantuan / unduh melalui website") }
    ) as @Composable RowScope.() -> Unit
}
