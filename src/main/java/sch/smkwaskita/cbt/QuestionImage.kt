package sch.smkwaskita.cbt

import android.graphics.Bitmap

/**
 * Load state of one question attachment; QuestionCard keeps answering locked until every one is
 * Ready.
 */
sealed interface QuestionImage {
    object Loading : QuestionImage
    object Failed : QuestionImage
    class Ready(val bitmap: Bitmap) : QuestionImage
}
