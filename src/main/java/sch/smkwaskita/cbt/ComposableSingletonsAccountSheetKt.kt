/*
 * Holds fixed row contents for this screen's buttons as RowScope composable lambda values. Callers
 * reuse the same instance on every recomposition instead of building a new lambda each time.
 */
package sch.smkwaskita.cbt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ComposableLambdaParameterNaming")
internal object ComposableSingletonsAccountSheetKt {
  val outlinedBukaSiswaLambda: @Composable RowScope.() -> Unit = {
    Text(
        text = "Buka Siswa Waskita",
    )
  }

  val tutupButtonLambda: @Composable RowScope.() -> Unit = {
    Text(
        text = "Tutup",
    )
  }

  /**
   * The enclosing row lays out the icon, an 8 dp gap and the label from left to right. The icon is
   * fixed at 20 dp and tinted with Waskita.red.
   */
  val logoutRowLambda: @Composable RowScope.() -> Unit = {
    CbtIcon(
        name = "logout",
        tint = Waskita.red,
        modifier = Modifier.size(size = 20.dp),
    )
    Spacer(
        modifier = Modifier.width(width = 8.dp),
    )
    Text(
        text = "Keluar dari aplikasi",
    )
  }
}
