package sch.smkwaskita.updates

/**
 * Describes a failure: code, title, message; storage defaults to false.
 */
data class UpdateIssue(
    val code: String,
    val title: String,
    val message: String,
    val storage: Boolean = false,
)
