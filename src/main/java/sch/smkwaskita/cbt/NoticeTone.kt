/*
 * Enumerates the four tones a notice can take, from Info to Error.
 */
package sch.smkwaskita.cbt

enum class NoticeTone {
    Info,
    Success,
    Warning,
    Error,
}
