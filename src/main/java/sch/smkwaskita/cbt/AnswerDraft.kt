package sch.smkwaskita.cbt

/**
 * Defaults: nothing selected, empty text, not marked doubtful.
 */
data class AnswerDraft(val selected: Set<String> = emptySet(), val text: String = "",
    val doubtful: Boolean = false)
