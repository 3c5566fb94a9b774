/*
 * Holds one immutable snapshot of update status: checking, the found version, download progress,
 * install flags and error text; the defaults describe a check that is still running.
 */
package sch.smkwaskita.updates

/**
 * As a data class, a new state is built with copy() changing only some fields; progress is
 * nullable, so null stays distinct from zero.
 */
data class UpdateState(
    val checking: Boolean = true,
    val verified: Boolean = false,
    val checkedAt: Long = 0L,
    val required: Boolean = false,
    val version: String = "",
    val size: Long = 0L,
    val notes: List<String> = emptyList(),
    val progress: Int? = null,
    val downloaded: Boolean = false,
    val autoInstall: Boolean = false,
    val installing: Boolean = false,
    val incompatible: Boolean = false,
    val message: String? = null,
    val issueTitle: String? = null,
    val diagnostic: String? = null,
    val manageStorage: Boolean = false,
    val confirmInstallation: Boolean = false
)
