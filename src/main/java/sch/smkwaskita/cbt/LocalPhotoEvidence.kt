package sch.smkwaskita.cbt

class LocalPhotoEvidence(
    val question: String,
    val operation: String,
    val phase: String,
    val hasPreview: Boolean,
    // Optional epoch marker; left out of the redacted toString.
    val epoch: String? = null,
) {
    /**
     * Fixed text keeps every field value out of string conversions, including log messages.
     */
    override fun toString(): String = "LocalPhotoEvidence(redacted)"
}
