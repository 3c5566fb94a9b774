package sch.smkwaskita.updates

/**
 * Entry di Riwayat Update.
 * notes: daftar pasangan teks.
 */
data class HistoryEntry(
    val version: String,
    val title: String,
    val date: String?,
    val notes: List<Pair<String, String>>
)
