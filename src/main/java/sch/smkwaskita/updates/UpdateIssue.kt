package sch.smkwaskita.updates

/**
 * Describes a failure: code, title, meaning; stateInternetWorks (a storage issue) defaults to false.
 */
data class UpdateIssue(
    val code: String,
    val title: String,
    val meaning: String,
    val stateInternetWorks: Boolean = false,
)
