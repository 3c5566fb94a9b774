/*
 * Normalizes a transfer code by dropping spaces and dashes, so "ab23-cd45" becomes "AB23CD45"; 32
 * hex digits become lowercase, and anything else yields an empty string.
 */
@file:JvmName("TransferCodeKt")

package sch.smkwaskita.cbt

fun normalizeTransferCode(value: String): String {
    // Reject overly long input before building a normalized copy.
    if (value.length > 64) return ""
    val filtered = value.filterNot { it.isWhitespace() || it == '-' }
    return when {
        filtered.matches(Regex("[a-fA-F0-9]{32}")) -> filtered.lowercase()
        filtered.uppercase().matches(Regex("[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{8}")) -> filtered.uppercase()
        else -> ""
    }
}
