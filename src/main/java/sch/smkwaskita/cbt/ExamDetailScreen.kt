package sch.smkwaskita.cbt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each composable lambda is created once in this object, so the same instance is reused on every
 * recomposition instead of being allocated again.
 */
object ComposableSingletons {
    val backIcon: @Composable () -> Unit = { CbtIcon("back") }

    /**
     * The RowScope receiver means this fills a button's content row. The 18dp icon and 6dp spacer
     * sit before the label on one line.
     */
    val accountButtonContent: @Composable RowScope.() -> Unit = {
        CbtIcon("person", modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Akun")
    }

    val tokenPromptLabel: @Composable () -> Unit = { Text("Masukkan token ujian") }

    val tokenHintLabel: @Composable () -> Unit = { Text("Token dari pengawas") }

    val lockIcon: @Composable () -> Unit = { CbtIcon("lock") }

    val viewRulesButtonContent: @Composable RowScope.() -> Unit = { Text("Lihat aturan lengkap") }

    val backToExamListButtonContent: @Composable RowScope.() -> Unit = { Text("Kembali ke daftar ujian") }

    val examRoomRulesTitle: @Composable () -> Unit = { Text("Aturan ruang ujian") }

    val understoodButtonContent: @Composable RowScope.() -> Unit = { Text("Mengerti") }

    /**
     * The 60-second limit and the list of counted events are a fixed literal here. Changing the
     * limit anywhere else will not update what students read.
     */
    val examRoomRulesBody: @Composable () -> Unit = {
        Text(
            text = "1. Tetap di CBT selama mengerjakan. Soal langsung disembunyikan saat beralih aplikasi, layar terkunci, panel notifikasi terbuka, atau split screen. Hanya keluar aplikasi yang terkonfirmasi, layar terkunci, serta split screen/PiP yang dihitung hingga total 60 detik selama sesi. Recent Apps, panel notifikasi, dan Quick Settings menutup soal tanpa menambah hitungan. Kembali ke CBT tidak mereset hitungan. Sebelum batas tercapai, soal terbuka kembali setelah tampilan aman. Setelah batas tercapai, diperlukan izin dan pemulihan oleh pengawas.\n\n" +
                "2. Waktu tetap berjalan, termasuk ketika koneksi terputus atau ujian ditangguhkan.\n\n" +
                "3. Perhatikan status penyimpanan. Jawaban diterima setelah dikonfirmasi server.\n\n" +
                "4. Kamera jawaban internal boleh digunakan dan tidak dihitung sebagai gangguan. Berikan izin kamera sebelum masuk ruang ujian bila ingin melampirkan foto. Pindah perangkat memerlukan izin pengawas."
        )
    }
}
