/*
 * Loads one student's locally stored answer evidence through the application context.
 */
package sch.smkwaskita.cbt

suspend fun MainActivity.loadLocalAnswerEvidence(studentId: String): List<LocalAnswerEvidence> =
    readLocalAnswerEvidence(applicationContext, studentId)
