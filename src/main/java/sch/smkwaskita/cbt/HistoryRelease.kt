/*
 * Immutable release record holding a version, title, optional date and change notes.
 */
package sch.smkwaskita.cbt

data class HistoryRelease(
    val version: String,
    val title: String,
    val date: String?,
    val changes: List<ReleaseNote>
)
