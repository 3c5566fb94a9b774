/*
 * Holds the app's fixed dialog and header content as composable lambdas in one object, so every
 * caller reads the same lambda instance instead of building a new one on each composition. Plain
 * `() -> Unit` values fit title and message slots, while the `RowScope` receivers match button
 * content slots.
 */
package sch.smkwaskita.cbt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import sch.smkwaskita.updates.R

object MainActivitySingletons {
    val restoreBackupTitle: @Composable () -> Unit = { Text("Pemulihan & simpanan ujian") }
    val reviewAgainButtonText: @Composable RowScope.() -> Unit = { Text("Periksa kembali") }
    val openOldExamButtonText: @Composable RowScope.() -> Unit = { Text("Buka ujian lama") }
    val archiveOldBackupButtonText: @Composable RowScope.() -> Unit = { Text("Arsipkan simpanan lama") }
    val checkAnswerBackupText: @Composable RowScope.() -> Unit = { Text("Periksa simpanan jawaban di HP") }
    val closeButtonText: @Composable RowScope.() -> Unit = { Text("Tutup") }
    val archiveConfirmTitle: @Composable () -> Unit = { Text("Arsipkan simpanan di HP?") }
    /**
     * The message tells the user to archive only after a proctor confirms the old exam is
     * finished, and says archiving neither sends the backup elsewhere nor resets an active exam.
     */
    val archiveConfirmMessage: @Composable () -> Unit = { Text("Lanjutkan hanya setelah pengawas memastikan ujian lama sudah selesai atau dihapus. Simpanan tetap terenkripsi di HP, tidak dikirim ke ujian lain dan tidak dianggap sudah diterima server. Ini tidak mereset ujian yang masih aktif.") }
    val archiveConfirmButtonText: @Composable RowScope.() -> Unit = { Text("Sudah diperiksa, arsipkan") }
    val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Batal") }
    /**
     * The body reads notificationIcon only when it is composed, which is after the object has
     * finished initializing, so declaring the icon below this property works.
     */
    val notificationHeaderAction: @Composable ((Int, () -> Unit) -> Unit) = { unreadCount: Int, onOpen: () -> Unit ->
        CbtHeaderAction(
            "Notifikasi",
            onOpen,
            unreadCount,
            notificationIcon,
        )
    }
    /**
     * contentDescription is null, so accessibility services skip the icon; the "Notifikasi" label
     * reaches CbtHeaderAction as its own argument.
     */
    val notificationIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_school_notification),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = Waskita.blue,
        )
    }
    val exitConfirmTitle: @Composable () -> Unit = { Text("Keluar dari aplikasi?") }
    val reloginMessage: @Composable () -> Unit = { Text("Anda perlu masuk kembali untuk mengakses akun sekolah di aplikasi ini.") }
    val exitButtonText: @Composable RowScope.() -> Unit = { Text("Keluar") }
    val cancelExitButtonText: @Composable RowScope.() -> Unit = { Text("Batal") }
}
