package sch.smkwaskita.updates

import android.content.Intent

/**
 * Hasil instalasi update.
 *
 * @property confirmation intent konfirmasi, bila ada.
 */
data class InstallResult(
    val token: String,
    val status: Int,
    val confirmation: Intent? = null
)
