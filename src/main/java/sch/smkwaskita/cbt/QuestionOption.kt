/*
 * Holds one answer choice: its id, label, ordering position and content segments.
 */
package sch.smkwaskita.cbt

data class QuestionOption(val id: String, val label: String, val position: Int, val content: List<ContentSegment>)
