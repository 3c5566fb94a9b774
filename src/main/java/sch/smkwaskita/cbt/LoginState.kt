/*
 * Immutable login snapshot; every field defaults, so LoginState() means idle, disconnected, with
 * no exams.
 */
package sch.smkwaskita.cbt

data class LoginState(
    val busy: Boolean = false,
    val connected: Boolean = false,
    val status: String? = null,
    val student: Student? = null,
    val exams: List<Exam> = emptyList(),
    val next: String? = null,
    val selected: Exam? = null,
    val entryMessage: String? = null,
)
