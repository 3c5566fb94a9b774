/*
 * Pairs a list of questions with a nullable string named next.
 */
package sch.smkwaskita.cbt

data class QuestionPage(val items: List<NativeQuestion>, val next: String?)
