/*
 * Holds four button labels as reusable RowScope composable lambdas, so callers pass one stable
 * instance as button content.
 */
package sch.smkwaskita.cbt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ComposableLambdaParameterNaming")
internal object ComposableSingletonsAnswerCameraKt {
  val gunakanFotoButtonLambda: @Composable RowScope.() -> Unit = {
    Text(
        text = "Gunakan foto ini",
    )
  }

  val fotoUlangButtonLambda: @Composable RowScope.() -> Unit = {
    Text(
        text = "Foto ulang",
    )
  }

  /**
   * Each label is a plain Text with default styling, so its look comes from the enclosing button.
   */
  val ambilFotoButtonLambda: @Composable RowScope.() -> Unit = {
    Text(
        text = "Ambil foto",
    )
  }

  val kembaliKeSoalButtonLambda: @Composable RowScope.() -> Unit = {
    Text(
        text = "Kembali ke soal",
    )
  }
}
