/*
 * Pinning status; Pinned and Managed count as active, while None and Unknown do not.
 */
package sch.smkwaskita.cbt

enum class ExamPinning {
    None, Pinned, Managed, Unknown;

    val active: Boolean get() = this == Pinned || this == Managed
    val label: String get() = when (this) {
        Pinned -> "Aplikasi disematkan"
        Managed -> "Mode perangkat sekolah"
        None, Unknown -> "Penyematan belum aktif"
    }
}
