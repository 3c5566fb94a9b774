/*
 * Carries a message, an optional missing key and a recovered flag, defaulting to blank and
 * unrecovered.
 */
package sch.smkwaskita.cbt

data class RecoveryNotice(
    val message: String = "",
    val missingKey: String? = null,
    val recovered: Boolean = false
)
