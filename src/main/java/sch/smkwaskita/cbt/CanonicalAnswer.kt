/*
 * One question's answer; toString returns a fixed placeholder, so logs show no answer content.
 */
package sch.smkwaskita.cbt

class CanonicalAnswer(
    val questionId: String,
    val options: List<String>,
    val text: String?,
    val doubtful: Boolean,
) {
    override fun toString(): String = "CanonicalAnswer(redacted)"
}
