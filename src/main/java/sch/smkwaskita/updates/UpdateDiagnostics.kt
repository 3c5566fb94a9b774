/*
 * Turns update and install failures into UpdateIssue records that carry a code, an Indonesian
 * title and advice text. updateIssue classifies a thrown exception by scanning its cause chain and
 * by the stage it failed in. installationIssue maps PackageInstaller status codes, and
 * storageIssue reports a space shortfall in MiB. UpdateFailure lets code that already knows the
 * issue throw it, so updateIssue hands it back unchanged. preparationBytes sizes the space needed:
 * a 50 MiB APK needs 100 + 32 = 132 MiB.
 */
package sch.smkwaskita.updates

import android.content.pm.PackageInstaller
import android.system.ErrnoException
import android.system.OsConstants
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import javax.net.ssl.SSLException
import org.json.JSONException

/**
 * Both sizes go through megabytes, so a negative available count reads as 0,0.
 */
fun storageIssue(available: Long, required: Long) = UpdateIssue(
    code = "UPD-STORAGE",
    title = "Penyimpanan internal tidak cukup",
    meaning = "Tersedia ${available.megabytes()} MB; ruang persiapan pembaruan yang diperlukan ${required.megabytes()} MB. Kosongkan penyimpanan internal, lalu coba lagi. Android dapat meminta ruang tambahan saat pemasangan.",
    stateInternetWorks = true
)

/**
 * Negative byte counts show as zero. The Indonesian locale uses a decimal comma, so 157,286,400
 * bytes prints as 150,0.
 */
private fun Long.megabytes(): String =
    String.format(Locale.forLanguageTag("id-ID"), "%.1f", coerceAtLeast(0L) / 1_048_576.0)

// Cause chains are inspected up to ten levels deep.
fun updateIssue(
    error: Exception,
    stage: UpdateStage,
    disconnected: Boolean = false
): UpdateIssue = when {
    // Branches are tried in order and the first match wins. An UpdateFailure already carries its
    // issue, so it is returned as is.
    error is UpdateFailure -> error.issue
    // take(10) counts the error itself, so at most nine causes below it are checked, and the
    // sequence also ends at the first null cause. Running out of space wins over any network cause
    // found in the same chain.
    generateSequence<Throwable>(error) { it.cause }.take(10).any {
        it is ErrnoException && it.errno == OsConstants.ENOSPC
    } -> UpdateIssue(
        code = "UPD-STORAGE-WRITE",
        title = "Penyimpanan internal penuh",
        meaning = "Berkas pembaruan belum dapat disimpan. Kosongkan penyimpanan internal, lalu coba lagi.",
        stateInternetWorks = true
    )
    // Because the whole chain is scanned, an SSLException wrapped inside a plain IOException
    // yields UPD-TLS, not UPD-CONNECTION.
    generateSequence<Throwable>(error) { it.cause }.take(10).any { it is SSLException } -> UpdateIssue(
        code = "UPD-TLS",
        title = "Koneksi aman belum berhasil",
        meaning = "Periksa tanggal dan waktu otomatis HP. Coba jaringan lain; jika tetap gagal, sampaikan kode ini kepada panitia."
    )
    generateSequence<Throwable>(error) { it.cause }.take(10).any { it is SocketTimeoutException } -> UpdateIssue(
        code = "UPD-TIMEOUT",
        title = "Server belum merespons tepat waktu",
        meaning = "Koneksi ke server pembaruan terlalu lambat. Tekan coba lagi atau gunakan jaringan lain."
    )
    // Only the top-level error is tested here, unlike the chain scans around it. The HTTP status
    // goes into the code, so 503 gives UPD-HTTP-503.
    error is UpdateHttpFailure -> UpdateIssue(
        code = "UPD-HTTP-${error.status}",
        title = "Server pembaruan belum dapat digunakan",
        meaning = "Server memberikan respons HTTP ${error.status}. Coba beberapa saat lagi; jika tetap gagal, hubungi panitia."
    )
    generateSequence<Throwable>(error) { it.cause }.take(10).any { it is UnknownHostException } -> UpdateIssue(
        code = "UPD-DNS",
        title = "Alamat server belum dapat ditemukan",
        meaning = "HP belum dapat menemukan alamat server sekolah. Periksa koneksi atau coba jaringan lain."
    )
    // Parse and argument errors count as bad metadata only during CHECK. At other stages they fall
    // through to the cases below.
    stage == UpdateStage.CHECK && (error is JSONException || error is IllegalArgumentException) -> UpdateIssue(
        code = "UPD-METADATA",
        title = "Data versi belum dapat diperiksa",
        meaning = "Respons server pembaruan tidak sesuai. Coba lagi; jika berulang, sampaikan kode ini kepada panitia."
    )
    // Stage fallbacks sit after the network cases, so a timeout during VERIFY still reports
    // UPD-TIMEOUT.
    stage == UpdateStage.VERIFY -> UpdateIssue(
        code = "UPD-APK",
        title = "Berkas pembaruan tidak lolos pemeriksaan",
        meaning = "APK tidak dapat dibaca atau tidak sesuai dengan rilis resmi. Coba unduh lagi; jika berulang, hubungi panitia."
    )
    stage == UpdateStage.STORAGE -> UpdateIssue(
        code = "UPD-FILE",
        title = "Berkas pembaruan belum dapat disimpan",
        meaning = "Periksa penyimpanan internal HP, lalu coba lagi. Penyebab belum dapat dipastikan.",
        stateInternetWorks = true
    )
    stage == UpdateStage.INSTALL -> UpdateIssue(
        code = "UPD-INSTALL",
        title = "Pemasangan belum dapat disiapkan",
        meaning = "Android belum memberikan penyebab yang pasti. Coba pasang kembali; jika berulang, sampaikan kode ini kepada panitia."
    )
    // The disconnected flag is consulted only after the stage fallbacks, so an offline failure
    // during INSTALL still reports UPD-INSTALL.
    disconnected -> UpdateIssue(
        code = "UPD-OFFLINE",
        title = "Koneksi internet belum tersedia",
        meaning = "Hubungkan HP ke internet, lalu tekan coba lagi."
    )
    // Catches any I/O error not matched above; every other exception ends in UPD-UNKNOWN.
    error is IOException -> UpdateIssue(
        code = "UPD-CONNECTION",
        title = "Server pembaruan belum dapat dihubungi",
        meaning = "Pemeriksaan atau unduhan belum berhasil. Internet umum mungkin tetap berfungsi. Coba lagi atau gunakan jaringan lain."
    )
    else -> UpdateIssue(
        code = "UPD-UNKNOWN",
        title = "Pembaruan belum dapat diproses",
        meaning = "Penyebab belum dapat dipastikan. Coba lagi; jika berulang, sampaikan kode ini kepada panitia."
    )
}

/**
 * Maps a PackageInstaller status to an issue, including success and the pending confirmation step.
 * An unlisted status keeps its number in the code, so 99 gives INSTALL-UNKNOWN-99.
 */
fun installationIssue(status: Int): UpdateIssue = when (status) {
    PackageInstaller.STATUS_SUCCESS -> UpdateIssue(
        "INSTALL-OK",
        "Pembaruan berhasil dipasang",
        "Buka kembali aplikasi untuk menggunakan versi terbaru."
    )
    PackageInstaller.STATUS_FAILURE_BLOCKED -> UpdateIssue(
        "INSTALL-BLOCKED",
        "Pemasangan diblokir Android",
        "Periksa izin pemasangan dan kebijakan keamanan perangkat. Hubungi panitia jika tetap diblokir."
    )
    PackageInstaller.STATUS_FAILURE_ABORTED -> UpdateIssue(
        "INSTALL-CANCELLED",
        "Pemasangan dibatalkan atau dihentikan",
        "Pembaruan belum terpasang. Tekan Pasang pembaruan untuk mencoba kembali."
    )
    PackageInstaller.STATUS_FAILURE_INVALID -> UpdateIssue(
        "INSTALL-INVALID",
        "Android menolak berkas APK",
        "Android menyatakan paket tidak valid. Coba unduh ulang rilis resmi; jika berulang, hubungi panitia."
    )
    PackageInstaller.STATUS_FAILURE_CONFLICT -> UpdateIssue(
        "INSTALL-CONFLICT",
        "Pembaruan berbenturan dengan aplikasi terpasang",
        "Android melaporkan konflik paket atau sertifikat. Hubungi panitia agar versi terpasang diperiksa."
    )
    PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> UpdateIssue(
        "INSTALL-INCOMPATIBLE",
        "Pembaruan tidak cocok dengan perangkat",
        "Android melaporkan ketidakcocokan perangkat. Hubungi panitia untuk bantuan perangkat yang sesuai."
    )
    // This is the only installer result here that sets stateInternetWorks.
    PackageInstaller.STATUS_FAILURE_STORAGE -> UpdateIssue(
        "INSTALL-STORAGE",
        "Android melaporkan masalah penyimpanan",
        "Kosongkan penyimpanan internal dan pastikan penyimpanan tersedia, lalu pasang kembali. APK yang sudah diperiksa tetap disimpan.",
        stateInternetWorks = true
    )
    PackageInstaller.STATUS_FAILURE_TIMEOUT -> UpdateIssue(
        "INSTALL-TIMEOUT",
        "Pemasangan melewati batas waktu",
        "Android belum menyelesaikan pemasangan. Coba pasang kembali."
    )
    PackageInstaller.STATUS_PENDING_USER_ACTION -> UpdateIssue(
        "INSTALL-CONFIRM",
        "Konfirmasi pemasangan diperlukan",
        "Selesaikan konfirmasi Instal pada layar Android."
    )
    else -> UpdateIssue(
        "INSTALL-UNKNOWN-$status",
        "Pemasangan belum berhasil",
        "Android belum memberikan kategori penyebab yang pasti. Sampaikan kode ini kepada panitia."
    )
}

// Twice the APK size plus 32 MiB of headroom.
fun preparationBytes(apkBytes: Long): Long =
    (apkBytes * 2L) + (32L * 1_048_576L)
