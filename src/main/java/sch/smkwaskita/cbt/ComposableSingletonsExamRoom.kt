/*
 * Holds the exam room's fixed Indonesian labels, titles and messages as composable lambdas. Each
 * lambda is built once, when the object is first accessed, so callers pass the same instance on
 * every recomposition. Lambdas typed RowScope.() -> Unit fit row-laid slots such as Material3
 * button content. Plain () -> Unit lambdas fit title, text and icon slots. None takes parameters,
 * and only the checkmark reads anything: the enclosing theme's typography.
 */
package sch.smkwaskita.cbt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas used by the exam room screen.
 */
object ComposableSingletonsExamRoom {
  /**
   * The RowScope receiver goes unused by Text, but it lets this lambda be passed where row-scoped
   * content is required.
   */
  val supervisorHelpText: @Composable() (RowScope.() -> Unit) = { ->
    Text(text = "Bantuan pengawas")
  }

  /**
   * Draws the checkmark as a text glyph, not a vector icon. Its opaque green color and padding of
   * 20 dp by 12 dp are fixed here. The headlineLarge style is read from whichever MaterialTheme
   * encloses the call site, so the glyph's size follows that theme.
   */
  val checkmarkIcon: @Composable() (() -> Unit) = { ->
    Text(text = "✓", modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp), color = Color(0xFF147D62), style = MaterialTheme.typography.headlineLarge)
  }

  val reviewLocalAnswersText: @Composable() (RowScope.() -> Unit) = { ->
    Text(text = "Periksa simpanan jawaban di HP")
  }

  val backToHomeText: @Composable() (RowScope.() -> Unit) = { ->
    Text(text = "Kembali ke beranda")
  }

  val reviewBackupBeforeRecoveryText: @Composable() (RowScope.() -> Unit) = { ->
    Text(text = "Periksa simpanan sebelum pemulihan")
  }

  val signInAgainText: @Composable() (RowScope.() -> Unit) = { ->
    Text(text = "Masuk kembali")
  }

  val backToExamDetailText: @Composable() (RowScope.() -> Unit) = { ->
    Text(text = "Kembali ke detail ujian")
  }

  val recoverAfterApprovalText: @Composable() (RowScope.() -> Unit) = { ->
    Text(text = "Pulihkan setelah izin pengawas")
  }

  val useDeviceTransferPermitText: @Composable() (RowScope.() -> Unit) = { ->
    Text(text = "Gunakan izin pindah perangkat dari pengawas")
  }

  val reviewAgainText: @Composable() (RowScope.() -> Unit) = { ->
    Text(text = "Periksa kembali")
  }

  /**
   * Shows the same words as recoverAfterApprovalText but is a separate instance, so editing one
   * label leaves the other unchanged.
   */
  val recoverAfterApprovalReviewText: @Composable() (RowScope.() -> Unit) = { ->
    Text(text = "Pulihkan setelah izin pengawas")
  }

  val deletePhotoText: @Composable() (RowScope.() -> Unit) = { ->
    Text(text = "Hapus foto")
  }

  val reloadPhotoText: @Composable() (RowScope.() -> Unit) = { ->
    Text(text = "Muat ulang foto")
  }

  val takeAnswerPhotoText: @Composable() (RowScope.() -> Unit) = { ->
    Text(text = "Ambil foto jawaban")
  }

  val previousText: @Composable() (RowScope.() -> Unit) = { ->
    Text(text = "Sebelumnya")
  }

  val nextText: @Composable() (RowScope.() -> Unit) = { ->
    Text(text = "Berikutnya")
  }

  val submitExamText: @Composable() (RowScope.() -> Unit) = { ->
    Text(text = "Kumpulkan ujian")
  }

  val backToExamListText: @Composable() (RowScope.() -> Unit) = { ->
    Text(text = "Kembali ke daftar ujian")
  }

  val localBackupTitle: @Composable() (() -> Unit) = { ->
    Text(text = "Simpanan lokal untuk pemeriksaan")
  }

  val closeText: @Composable() (RowScope.() -> Unit) = { ->
    Text(text = "Tutup")
  }

  /**
   * One Text with no line limit, so this long message wraps to as many lines as its container's
   * width needs.
   */
  val useBackupMessage: @Composable() (() -> Unit) = { ->
    Text(text = "Setelah diperiksa bersama pengawas, jawaban ini akan menggantikan isian soal yang dipilih dan dikirim sebagai perubahan baru. Batas waktu tetap berlaku.")
  }

  val confirmUseBackupText: @Composable() (RowScope.() -> Unit) = { ->
    Text(text = "Ya, gunakan")
  }

  /**
   * One of four separate "Batal" labels, alongside cancelRecoveryText, cancelDeletePhotoText and
   * cancelPermitText. Each must be edited on its own to keep the cancel wording consistent.
   */
  val cancelUseBackupText: @Composable() (RowScope.() -> Unit) = { ->
    Text(text = "Batal")
  }

  val useBackupTitle: @Composable() (() -> Unit) = { ->
    Text(text = "Gunakan simpanan jawaban ini?")
  }

  val submitExamTitle: @Composable() (() -> Unit) = { ->
    Text(text = "Kumpulkan ujian?")
  }

  val checkAgainText: @Composable() (RowScope.() -> Unit) = { ->
    Text(text = "Periksa lagi")
  }

  val continueText: @Composable() (RowScope.() -> Unit) = { ->
    Text(text = "Lanjutkan")
  }

  val examInProgressTitle: @Composable() (() -> Unit) = { ->
    Text(text = "Ujian masih berlangsung")
  }

  val examInProgressMessage: @Composable() (() -> Unit) = { ->
    Text(text = "Selesaikan ujian atau hubungi pengawas bila ada kendala. Waktu ujian tetap berjalan.")
  }

  val reloadFromServerTitle: @Composable() (() -> Unit) = { ->
    Text(text = "Muat jawaban dari server?")
  }

  /**
   * Like the other messages, this takes its typography and color from the surrounding composition,
   * because no style is set here.
   */
  val reloadFromServerMessage: @Composable() (() -> Unit) = { ->
    Text(text = "Pemulihan hanya berhasil setelah pengawas membuka kunci. Perubahan yang belum dikonfirmasi server disimpan terpisah untuk pemeriksaan dan tidak dikirim otomatis. Jawaban server akan dimuat kembali dan waktu ujian tetap berjalan.")
  }

  val cancelRecoveryText: @Composable() (RowScope.() -> Unit) = { ->
    Text(text = "Batal")
  }

  val recoverExamText: @Composable() (RowScope.() -> Unit) = { ->
    Text(text = "Pulihkan ujian")
  }

  val deletePhotoMessage: @Composable() (() -> Unit) = { ->
    Text(text = "Foto ini tidak lagi menjadi jawaban setelah server mengonfirmasi penghapusan.")
  }

  val deletePhotoTitle: @Composable() (() -> Unit) = { ->
    Text(text = "Hapus foto jawaban?")
  }

  /**
   * Repeats deletePhotoText's wording as a distinct lambda, so the confirm button can be
   * relabelled without touching the photo action button.
   */
  val confirmDeletePhotoText: @Composable() (RowScope.() -> Unit) = { ->
    Text(text = "Hapus foto")
  }

  val cancelDeletePhotoText: @Composable() (RowScope.() -> Unit) = { ->
    Text(text = "Batal")
  }

  val supervisorPermitTitle: @Composable() (() -> Unit) = { ->
    Text(text = "Izin dari pengawas")
  }

  /**
   * Its plain () -> Unit shape matches the label slot of Material3 text fields, where a RowScope
   * receiver would not fit.
   */
  val transferCodeLabel: @Composable() (() -> Unit) = { ->
    Text(text = "Kode pindah perangkat")
  }

  val cancelPermitText: @Composable() (RowScope.() -> Unit) = { ->
    Text(text = "Batal")
  }

  val usePermitText: @Composable() (RowScope.() -> Unit) = { ->
    Text(text = "Gunakan izin")
  }

  /**
   * Plain text in the enclosing default style, unlike checkmarkIcon, which is the only entry here
   * that sets its own color, padding and style.
   */
  val confirmSubmitText: @Composable() (RowScope.() -> Unit) = { ->
    Text(text = "Ya, kumpulkan")
  }
}
