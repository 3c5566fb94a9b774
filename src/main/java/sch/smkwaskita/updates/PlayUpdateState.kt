package sch.smkwaskita.updates

/**
 * The defaults mean no check has run yet, no update is required, and requiredCode is 0.
 */
data class PlayUpdateState(
    val checking: Boolean = false,
    val checked: Boolean = false,
    val required: Boolean = false,
    val requiredCode: Int = 0,
    val message: String? = null,
)
