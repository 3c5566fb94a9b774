/*
 * Loads answer photo rows on the IO dispatcher, publishes them into the model's state and then
 * starts loading their images. The result is dropped if either the generation or the photo
 * generation changed while loading.
 */
package sch.smkwaskita.cbt

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadAnswerPhotos(current: Int, model: ExamRoomModel, photoCurrent: Int, grant: ContentGrant) {
    try {
        val photos = withContext(Dispatchers.IO) { loadAnswerPhotoRows(model, grant) }
        if (current != model.generation || photoCurrent != model.photoGeneration) return
        // Keep only cached images of photos that still belong to the current question.
        model.mutable.value = model.mutable.value.copy(
            answerPhotos = photos,
            photoImages = model.mutable.value.photoImages.filter { (id, _) -> photos.any { it.id == id && it.question == model.mutable.value.questions.getOrNull(model.mutable.value.index)?.id } },
            photosLoaded = true
        )
        model.loadPhotoImages()
    } catch (error: CancellationException) {
        // Rethrow cancellation so the coroutine ends instead of showing a load error.
        throw error
    } catch (_: Exception) {
        // Other failures mark photos unloaded and show a message, but only if no newer load has
        // started.
        if (current == model.generation && photoCurrent == model.photoGeneration) {
            model.mutable.value = model.mutable.value.copy(
                photosLoaded = false,
                photoMessage = "Foto jawaban belum dapat dimuat. Periksa koneksi atau hubungi pengawas."
            )
        }
    }
}
