/*
 * Records an answer draft in the journal, marking whether the question type is essay.
 */
package sch.smkwaskita.cbt

internal suspend fun editAnswer(engine: ExamEngine, id: String, draft: AnswerDraft, question: NativeQuestion) {
    engine.journal.edit(id, draft, question.type == "essay")
}
