/*
 * Loads every distinct media item across the questions one at a time on the IO dispatcher and adds
 * each result, ready or failed, to the model's image map.
 */
package sch.smkwaskita.cbt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun CoroutineScope.loadImages(questions: List<NativeQuestion>, model: ExamRoomModel, current: Int, engine: ExamEngine) {
    val media = questions.flatMap { q -> q.media }.distinctBy { it.id }
    for (item in media) {
        if (!model.mutable.value.active) return
        val image = try {
            QuestionImage.Ready(withContext(Dispatchers.IO) { loadQuestionBitmap(engine, item) })
        } catch (e: CancellationException) { throw e } catch (_: Exception) { QuestionImage.Failed }
        // A newer generation or a cancelled scope discards this image and ends the loop, while
        // images added earlier stay.
        if (model.generation != current || !isActive) return
        model.mutable.value = model.mutable.value.copy(images = model.mutable.value.images + (item.id to image))
    }
}
