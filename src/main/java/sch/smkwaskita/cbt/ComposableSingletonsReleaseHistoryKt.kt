package sch.smkwaskita.cbt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsReleaseHistoryKt {
    @JvmField
    val lambda1510037891: @Composable RowScope.() -> Unit = { Text(text = "Muat ulang riwayat") }

    @JvmField
    val lambda1566244417: @Composable RowScope.() -> Unit = { Text(text = "Kembali ke akun") }
}
