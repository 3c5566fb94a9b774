/*
 * Snapshot published by the controller: pinning status, request flag and notice text.
 */
package sch.smkwaskita.cbt

data class ExamModeState(
    val pinning: ExamPinning = ExamPinning.Unknown,
    val requesting: Boolean = false,
    val notice: String? = null
)
