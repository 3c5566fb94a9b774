/*
 * Fetches a question media bitmap by delegating to the exam engine.
 */
package sch.smkwaskita.cbt

import android.graphics.Bitmap

internal suspend fun loadQuestionBitmap(engine: ExamEngine, media: QuestionMedia): Bitmap = engine.image(media)
