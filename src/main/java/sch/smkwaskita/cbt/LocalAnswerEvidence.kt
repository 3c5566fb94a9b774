/*
 * Bundles local answers and related evidence for one exam attempt; toString hides all contents.
 */
package sch.smkwaskita.cbt

class LocalAnswerEvidence(
    val exam: String,
    val attempt: String,
    val answers: Map<String, AnswerDraft>,
    val serverAnswered: Int?,
    val diagnostic: String?,
    val photo: LocalPhotoEvidence? = null
) {
    override fun toString() = "LocalAnswerEvidence(redacted)"
}
