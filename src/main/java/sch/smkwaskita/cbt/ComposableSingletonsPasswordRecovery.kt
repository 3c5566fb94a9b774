/*
 * Keeps the recovery screen's fixed texts, progress bar and footer as lambdas created once in an
 * object, so every caller shares one instance. The receiver type limits placement: LazyItemScope
 * blocks run only as lazy list items, and RowScope blocks only inside row content.
 */
package sch.smkwaskita.cbt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Static content blocks of the password recovery screen.
internal object ComposableSingletonsPasswordRecoveryKt {
    internal val recoverAccountTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Pulihkan akun siswa",
            style = MaterialTheme.typography.headlineSmall,
        )
    }

    /**
     * Explains that the OTP goes to the verified email, while NISN and phone number only locate
     * the account.
     */
    internal val sharedAccountNotice: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Akun ini juga digunakan di Siswa Waskita. OTP dikirim melalui email terverifikasi; NISN dan nomor HP digunakan untuk mencari akun.")
    }

    internal val identifierLabel: @Composable () -> Unit = {
        Text(text = "NISN / Email / No. HP")
    }

    internal val otpCodeLabel: @Composable () -> Unit = {
        Text(text = "Kode OTP 6 angka")
    }

    /**
     * The 60-second wait appears only in this text; nothing here enforces it.
     */
    internal val resendOtpText: @Composable RowScope.() -> Unit = {
        Text(text = "Kirim ulang OTP (jeda 60 detik)")
    }

    internal val newPasswordLabel: @Composable () -> Unit = {
        Text(text = "Kata sandi baru")
    }

    internal val repeatPasswordLabel: @Composable () -> Unit = {
        Text(text = "Ulangi kata sandi baru")
    }

    /**
     * No progress value is passed, so the bar runs indeterminate across the full item width.
     */
    internal val busyIndicator: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    internal val backToLoginText: @Composable RowScope.() -> Unit = {
        Text(text = "Kembali ke login")
    }

    /**
     * Wraps WaskitaFooter so the footer can be emitted as a lazy list item.
     */
    internal val footer: @Composable LazyItemScope.() -> Unit = {
        WaskitaFooter()
    }
}
