/*
 * Holds two fixed text labels as static fields. Each is a RowScope composable lambda, so it fits a
 * row-scoped slot such as button content.
 */
package sch.smkwaskita.cbt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsReleaseHistoryKt {
    @JvmField
    val reloadHistoryText: @Composable RowScope.() -> Unit = { Text(text = "Muat ulang riwayat") }

    @JvmField
    val backToAccountText: @Composable RowScope.() -> Unit = { Text(text = "Kembali ke akun") }
}
