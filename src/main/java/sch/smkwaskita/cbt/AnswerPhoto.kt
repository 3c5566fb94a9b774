package sch.smkwaskita.cbt

/**
 * list() enforces the field formats; bytes is the exact expected body length.
 */
data class AnswerPhoto(val id: String, val question: String, val hash: String, val bytes: Int)
