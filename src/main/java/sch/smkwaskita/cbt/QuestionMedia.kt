package sch.smkwaskita.cbt

/**
 * One question attachment as QuestionDecoder accepted it; bytes is the declared size and sha256
 * the declared hash of the body.
 */
data class QuestionMedia(val id: String, val mime: String, val bytes: Int, val alt: String, val sha256: String)
