/*
 * Groups a question's id, type and position with its content segments, options and media.
 */
package sch.smkwaskita.cbt

data class NativeQuestion(
    val id: String,
    val type: String,
    val position: Int,
    val content: List<ContentSegment>,
    val options: List<QuestionOption>,
    val media: List<QuestionMedia>,
)
