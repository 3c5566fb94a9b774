/*
 * One page of exams plus an optional next value, which may be null.
 */
package sch.smkwaskita.cbt

data class ExamPage(val items: List<Exam>, val next: String?)
